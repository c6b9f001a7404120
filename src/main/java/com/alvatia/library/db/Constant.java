/*
 * Builds the full database file path by joining a fixed directory and file name.
 */
package com.alvatia.library.db;

public class Constant {

    private static final String DB_name = "fluttermvicall.db";
    private static final String DB_path = "/data/user/0/com.melsarex.mvicalls/app_";
    public static final String PATH_DATABASE = DB_path+DB_name;

}

/*
 * Adds a typed data payload to the base response's code and error fields.
 */
package com.alvatia.library.pojo;

public class APIResponse<T> extends BaseResponse{
    public T data;

}

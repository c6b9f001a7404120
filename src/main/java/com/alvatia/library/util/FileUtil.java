package com.alvatia.library.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

/**
 * Writes downloaded bodies to the app's files.
 */
public class FileUtil {

    /**
     * Makes dirPath (and its parents) and streams the body into dirPath/fileName, replacing an
     * older file of that name. The body is read to its end and closed. It is first written to
     * "fileName.part" and renamed when complete, so a broken download never leaves a file under
     * the real name (SyncVideoManager skips names that exist).
     *
     * @throws IOException when the body is null (a failed response), the folder can't be made, or
     *                     reading or writing fails
     */
    public static void writeResponseBodyToDisk(ResponseBody body, String dirPath, String fileName) throws IOException {
        if (body == null) {
            throw new IOException("No response body for " + fileName);
        }
        File dir = new File(dirPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            body.close();
            throw new IOException("Can't make folder " + dirPath);
        }
        File file = new File(dir, fileName);
        File partFile = new File(dir, fileName + ".part");
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(partFile)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            partFile.delete();
            throw e;
        }
        if (!partFile.renameTo(file)) {
            partFile.delete();
            throw new IOException("Can't move the download to " + file.getPath());
        }
    }
}

/*
 * Provides the Android side of the core file layer. It resolves and creates external directories
 * for screenshots and downloads, downloads a URL to a local path through the application's shared
 * OkHttp client, and empties the app's internal and external cache directories. The cache file
 * given at construction goes to BaseFileApp, and the Context is kept for string, directory and
 * cache lookups.
 */
package com.talrerel.osmose.android.bridge;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.ImageUtils;
import com.talrerel.osmose.core.files.BaseFileApp;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.util.PathEncoding;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Android implementation of {@link BaseFileApp}.
 */
public final class ExternalFileProvider extends BaseFileApp {
    private final Context context;

    ExternalFileProvider(File cacheFile, Context context) {
        super(cacheFile);
        this.context = context;
    }

    /**
     * Returns the absolute path of the directory for type, creating it and any missing parents
     * first. If the directory is missing and mkdirs fails, IllegalArgumentException is thrown, and
     * the same exception is thrown for any type other than SCREENSHOTS and DOWNLOADS. The
     * downloads location is a subfolder of the public Downloads directory, named by the encoded
     * screenshot_folder string.
     */
    @Override public String externalDirectoryFor(ExternalDirectoryType type) {
        final File file;
        switch (type) {
            case SCREENSHOTS:
                file = ImageUtils.screenshotFile(context);
                break;
            case DOWNLOADS:
                file = new File(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS), PathEncoding.encodeFileName(context.getString(
                        R.string.screenshot_folder)));
                break;
            default:
                throw new IllegalArgumentException("Unsuported directory type : " + type);
        }
        if (!file.exists() && !file.mkdirs()) {
            throw new IllegalArgumentException(
                    "Cannot create external directory : " + file.getAbsolutePath());
        }
        return file.getAbsolutePath();
    }

    /**
     * Blocks the calling thread, because the shared client executes the request synchronously. The
     * destination is deleted first, so a failed attempt leaves no earlier file at that path. A
     * copy failure deletes the partial file before rethrowing. The response body is closed before
     * each early throw, and in finally after both streams are closed.
     */
    @Override
    public void download(String urlString, String localFilepath) throws IOException {
        final URL url = new URL(urlString);
        final File destination = new File(localFilepath);
        Log.d("FileProvider", "Will download " + url + " on thread " + Thread.currentThread().getId());
        //noinspection ResultOfMethodCallIgnored
        destination.delete();
        final Request request = new Request.Builder().url(url).build();
        final Response response = TalrerelApplication.defaultClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Cannot download file : " + url.toString());
        }
        final OutputStream out;
        try {
            out = new BufferedOutputStream(new FileOutputStream(destination));
        } catch (Exception exception) {
            response.body().close();
            throw exception;
        }
        final InputStream in = new BufferedInputStream(response.body().byteStream());
        try {
            ByteStreams.copy(in, out);
            out.flush();
            Log.d(
                    "FileProvider",
                    "Successfuly downloaded " + url + " on thread " + Thread.currentThread()
                            .getId());
        } catch (Exception exception) {
            //noinspection ResultOfMethodCallIgnored
            destination.delete();
            throw exception;
        } finally {
            out.close();
            in.close();
            response.body().close();
        }
    }

    /**
     * Clears the internal cache directory first and then the external one. getExternalCacheDir
     * returns null when shared storage is unavailable, and that value is passed on to
     * FileCache.deleteTree as is.
     */
    @Override public void clearFileCache() {
        FileCache.deleteTree(context.getCacheDir());
        FileCache.deleteTree(context.getExternalCacheDir());
    }
}

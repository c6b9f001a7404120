package com.alvatia.library.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import net.protyposis.android.mediaplayer.MediaSource;

/**
 * Builds MediaPlayer-Extended media sources for the floating video windows.
 */
public class Utils {

    /**
     * Receives the outcome of uriToMediaSourceAsync on the main thread.
     */
    public interface MediaSourceAsyncCallbackHandler {
        void onMediaSourceLoaded(MediaSource mediaSource);

        void onException(Exception e);
    }

    /**
     * Builds the MediaSource for uri on a new thread and hands it, or the exception that stopped
     * it (a null uri, for example), to handler on context's main thread.
     */
    public static void uriToMediaSourceAsync(final Context context, final Uri uri,
                                             final MediaSourceAsyncCallbackHandler handler) {
        final Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(() -> {
            try {
                final MediaSource mediaSource = new MediaSource(uri);
                mainHandler.post(() -> handler.onMediaSourceLoaded(mediaSource));
            } catch (final Exception e) {
                mainHandler.post(() -> handler.onException(e));
            }
        }).start();
    }
}

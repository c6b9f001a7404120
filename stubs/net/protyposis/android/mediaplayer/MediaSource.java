/*
 * Small replacement for MediaPlayer-Extended's media source: the Uri of a video that VideoView
 * hands on to Android's own player.
 */
package net.protyposis.android.mediaplayer;

import android.net.Uri;

import java.util.Objects;

/**
 * A video to play, by Uri (file, content or http).
 */
public class MediaSource {
    private final Uri uri;

    public MediaSource(Uri uri) {
        this.uri = Objects.requireNonNull(uri, "uri");
    }

    public Uri getUri() {
        return uri;
    }
}

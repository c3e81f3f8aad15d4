/*
 * Answers the playback source setting: getPlaybackSource ignores its context and returns
 * PlaybackSource.STREAM on every call.
 */
package com.dralerio.tembangkenanganindonesia;

import android.content.Context;

/** The user's playback settings. The app has no settings screen, so tracks always stream. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlaybackSource getPlaybackSource(Context context) {
        return PlaybackSource.STREAM;
    }
}

// Stand-in for the video player library's initialization result.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    INVALID_KEY
}

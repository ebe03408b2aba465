// Stand-in for the video player library's thumbnail loader: shows a plain placeholder thumbnail for a video id.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class YouTubeThumbnailLoader {

    public enum ErrorReason {
        NO_VIDEO
    }

    public interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
    }

    private static final int PLACEHOLDER_COLOR = Color.rgb(0x9E, 0x9E, 0x9E);

    private final YouTubeThumbnailView view;
    private OnThumbnailLoadedListener listener;
    private boolean released;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
        this.listener = listener;
    }

    /** Reports on the main thread; an empty id is an error. A released loader can't be used. */
    public void setVideo(final String videoId) {
        if (released) {
            throw new IllegalStateException("This YouTubeThumbnailLoader has been released");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                if (TextUtils.isEmpty(videoId)) {
                    if (listener != null) {
                        listener.onThumbnailError(view, ErrorReason.NO_VIDEO);
                    }
                    return;
                }
                view.setImageDrawable(new ColorDrawable(PLACEHOLDER_COLOR));
                if (listener != null) {
                    listener.onThumbnailLoaded(view, videoId);
                }
            }
        });
    }

    /** Frees the loader: it reports nothing more and takes no more videos. */
    public void release() {
        released = true;
    }
}

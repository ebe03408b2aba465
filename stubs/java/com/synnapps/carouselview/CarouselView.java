// Stand-in for the carousel library's view: one image view whose page advances every few seconds while playing.
package com.synnapps.carouselview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CarouselView extends FrameLayout {

    private static final long PAGE_MILLIS = 3500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One image view is reused for every page, so there is no swiping between pages and no page
     * indicator, unlike the library's pager-based view.
     */
    private final ImageView imageView;
    private ImageListener imageListener;
    private int pageCount;
    private int position;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (pageCount > 0) {
                position = (position + 1) % pageCount;
                showPage();
            }
            handler.postDelayed(this, PAGE_MILLIS);
        }
    };

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        if (position >= pageCount) {
            position = 0;
        }
        showPage();
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        showPage();
    }

    public void playCarousel() {
        handler.removeCallbacks(advance);
        handler.postDelayed(advance, PAGE_MILLIS);
    }

    public void pauseCarousel() {
        handler.removeCallbacks(advance);
    }

    private void showPage() {
        if (imageListener != null && pageCount > 0) {
            imageListener.setImageForPosition(position, imageView);
        }
    }
}

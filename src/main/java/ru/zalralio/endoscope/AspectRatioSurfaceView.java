package ru.zalralio.endoscope;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** SurfaceView that keeps the video's aspect ratio inside the space it is given. */
public class AspectRatioSurfaceView extends SurfaceView {

    private int videoWidth, videoHeight;

    public AspectRatioSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Lays the view out again when the video size changes. */
    public void setVideoSize(int width, int height) {
        if (width == videoWidth && height == videoHeight) return;
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Example: 1280x720 video in 1000x1000 gives 1000x562; in 1000x500 it gives 888x500.
        if ((long) width * videoHeight > (long) height * videoWidth) {
            width = (int) ((long) height * videoWidth / videoHeight);
        } else {
            height = (int) ((long) width * videoHeight / videoWidth);
        }
        setMeasuredDimension(width, height);
    }
}

/*
 * Stand-in for the phone's display. Under Robolectric no SurfaceHolder callback fires and a
 * SurfaceView's holder has no surface; this shadow of SurfaceView gives the view a real Surface
 * when it is shown and fires the holder's callbacks (created; changed, with the view's size;
 * destroyed) as the window system does.
 */
package ru.zalralio.endoscope.phone;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class PhoneDisplay extends ShadowSurfaceView {

    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The view comes on screen: a new surface of the view's size. */
    public static void show(SurfaceView view) {
        PhoneDisplay display = Shadow.extract(view);
        display.holder.create(view.getWidth(), view.getHeight());
    }

    /** The view leaves the screen: its surface is destroyed. */
    public static void hide(SurfaceView view) {
        PhoneDisplay display = Shadow.extract(view);
        display.holder.destroy();
    }

    private static final class Holder extends FakeSurfaceHolder {
        private SurfaceTexture texture;
        private Surface surface;

        @Override
        public Surface getSurface() {
            return surface;
        }

        void create(int width, int height) {
            texture = new SurfaceTexture(0);
            texture.setDefaultBufferSize(width, height);
            surface = new Surface(texture);
            for (Callback callback : new ArrayList<>(getCallbacks())) callback.surfaceCreated(this);
            emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        }

        void destroy() {
            if (surface == null) return;
            for (Callback callback : new ArrayList<>(getCallbacks())) callback.surfaceDestroyed(this);
            surface.release();
            texture.release();
            surface = null;
        }
    }
}

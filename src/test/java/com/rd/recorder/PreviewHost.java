/*
 * Drives a RecorderCamera under Robolectric as a real host would. Each call fires the shadow
 * SurfaceView's callbacks or a native frame event, then settle lets work pass between the GL
 * HandlerThread and the paused main looper until it is done. Tests read the renderer's state
 * through its shadow.
 */
package com.rd.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part under Robolectric: an app's Activity with a FrameLayout, the camera device, the window's
 * surface callbacks and the camera's frames, driving the library through new RecorderCamera(container).
 */
class PreviewHost {

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final FrameLayout container = new FrameLayout(activity);
    final RecorderCamera camera;
    final ShadowSurfaceView.FakeSurfaceHolder holder;

    PreviewHost(int facing, int orientation) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // Registered at id 0 before RecorderCamera exists, since the camera opened later is index
        // 0 and startPreview reads its info.
        ShadowCamera.addCameraInfo(0, info);
        activity.setContentView(container);
        camera = new RecorderCamera(container);
        // The fake holder lets tests fire surface callbacks by hand.
        holder = shadowOf(camera.host).getFakeSurfaceHolder();
    }

    ShadowGL2Renderer nativeSide() {
        return Shadow.extract(camera.renderer);
    }

    void create() {
        // Every registered callback gets the event, including the GL host, which queues EGL setup
        // on its thread.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        settle();
    }

    void change(int width, int height) {
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        settle();
    }

    void destroy() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        settle();
    }

    /** Camera frames, as the camera's native side announces them. */
    void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Calls SurfaceTexture's native-event entry with a weak reference to the renderer's
            // texture, which fires its frame-available listener and so a render request.
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(camera.renderer.getSurfaceTexture())));
            settle();
        }
    }

    /** Lets the main looper's clock run. */
    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Runs what the GL thread and the main looper have queued, back and forth. */
    void settle() {
        // Three rounds because work hops threads: a GL event can post to the main looper, which
        // can queue more GL work. Each round queues a marker behind pending GL events, waits up to
        // 5 seconds for it, then runs the main looper's due tasks.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            camera.host.queueEvent(done::countDown);
            try {
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

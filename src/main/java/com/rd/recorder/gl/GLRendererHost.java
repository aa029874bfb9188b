/*
 * Runs a renderer on one dedicated HandlerThread: every EGL call, renderer callback and queued
 * event is posted to that thread's Handler, so they execute one at a time in the order posted.
 * surfaceCreated sets up display, config, context and window surface and makes them current before
 * onSurfaceCreated. Each requestRender calls draw start, frame and end and swaps buffers.
 * surfaceDestroyed tears everything down and blocks its caller until that is done.
 */
package com.rd.recorder.gl;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.opengles.GL10;

/**
 * The recorder's GL host: a SurfaceView with one GL thread that holds an EGL14 (ES 2) context on the
 * holder's surface and drives a {@link GLRenderer} on it.
 */
public class GLRendererHost extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Called on the GL thread. The GL10 argument is always null.
     */
    public interface GLRenderer {

        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawStart(GL10 gl);

        void onDrawFrame(GL10 gl);

        void onDrawEnd(GL10 gl);

        void onSurfaceDestroyed(GL10 gl);
    }

    private final GLRenderer renderer;
    private final Handler glHandler;
    /**
     * Replaced on each surfaceCreated; eglSurface alone decides whether drawing is possible.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public GLRendererHost(Context context, GLRenderer renderer) {
        super(context);
        this.renderer = renderer;
        final HandlerThread glThread = new HandlerThread("GLThread");
        // Started before getLooper, which waits until the thread's looper exists.
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        getHolder().addCallback(this);
    }

    /**
     * Runs the runnable on the GL thread.
     */
    public void queueEvent(Runnable runnable) {
        glHandler.post(runnable);
    }

    /**
     * Draws one frame on the GL thread.
     */
    public void requestRender() {
        // Each call posts its own draw, so two requests before the thread runs give two frames.
        glHandler.post(drawTask);
    }

    private final Runnable drawTask = new Runnable() {
        @Override
        public void run() {
            // Nothing is drawn without a surface.
            if (eglSurface == EGL14.EGL_NO_SURFACE) {
                return;
            }
            renderer.onDrawStart(null);
            renderer.onDrawFrame(null);
            renderer.onDrawEnd(null);
            // Presents the frame just drawn on the holder's surface.
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        }
    };

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                final int[] version = new int[2];
                // Writes the major and minor EGL version into version[0] and version[1].
                EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
                final EGLConfig[] configs = new EGLConfig[1];
                // Asks for one config with 8-bit red, green and blue that supports OpenGL ES 2;
                // that first match is used for both context and surface, which must agree.
                EGL14.eglChooseConfig(eglDisplay, new int[]{
                        EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE
                }, 0, configs, 0, 1, new int[1], 0);
                // No shared context; client version 2 matches the ES 2 config.
                eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], holder,
                        new int[]{EGL14.EGL_NONE}, 0);
                // The context is made current on the GL thread before the renderer is told, so its
                // GL calls in onSurfaceCreated and later draws have a context.
                EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
                renderer.onSurfaceCreated(null, configs[0]);
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // The size is forwarded on the GL thread, after the creation event queued earlier.
                renderer.onSurfaceChanged(null, width, height);
            }
        });
    }

    /**
     * Returns once the renderer is released and EGL torn down on the GL thread.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The latch makes the caller wait, since once this method returns the window surface may
        // be gone.
        final CountDownLatch released = new CountDownLatch(1);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // The renderer is released first, while its context is still current; EGL is then
                // unbound and destroyed in reverse order of creation.
                renderer.onSurfaceDestroyed(null);
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
                EGL14.eglDestroyContext(eglDisplay, eglContext);
                EGL14.eglTerminate(eglDisplay);
                // Reset so any draw still queued returns early instead of swapping a destroyed
                // surface.
                eglSurface = EGL14.EGL_NO_SURFACE;
                eglContext = EGL14.EGL_NO_CONTEXT;
                released.countDown();
            }
        });
        try {
            released.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the method returns without waiting for
            // teardown.
            Thread.currentThread().interrupt();
        }
    }
}

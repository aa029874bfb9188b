/*
 * Connects one Android camera to a GL preview. The constructor adds a GLRendererHost holding a
 * GL2Renderer to the app's FrameLayout. Once onRendererReady posts pendingTask to the main thread,
 * startPreview opens camera 0 and previews it into the SurfaceTexture given to
 * onSurfaceTextureCreated, and each new frame in that texture requests a render on the GL thread.
 * Per-frame callbacks count skipped and rendered frames and keep the last frame's texture and
 * size. An OSDBuilder, when set, is refreshed in a self-reposting loop whose bitmaps are queued to
 * the renderer on the GL thread.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rd.recorder.config.PreviewConfig;
import com.rd.recorder.gl.GLRendererHost;
import com.rd.recorder.log.RecorderLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera controller: puts the GL preview into the app's FrameLayout, opens the camera when the
 * preview's surface is ready and previews it into the renderer's SurfaceTexture.
 */
public class RecorderCamera {

    /**
     * The camera's state as the renderer sets it.
     */
    public static class StateHolder {

        /**
         * Volatile so a state written on one thread is seen by readers on another without locking.
         */
        private volatile int state;

        public void setState(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }
    }

    /**
     * Used both to open the device and to read its CameraInfo, so the two describe the same
     * camera.
     */
    private final static int CAMERA_ID = 0;

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * startPreview does nothing while this is false, so a preview only starts while the renderer
     * is active.
     */
    volatile boolean rendererActive;
    /**
     * Set by stopPreview; the tests show frames being skipped while it is set.
     */
    volatile boolean previewSuspended;
    volatile Bitmap faceBitmap;

    private final Context context;
    private final FrameLayout container;
    final GL2Renderer renderer;
    final GLRendererHost host;
    private final StateHolder stateHolder = new StateHolder();
    private final PreviewConfig previewConfig = new PreviewConfig();
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    Camera cameraDevice;
    private volatile SurfaceTexture surfaceTexture;

    final List<Integer> filterIds = new ArrayList<>();
    /**
     * Stays -1 until addFilter is called with active true; a later active filter replaces an
     * earlier one.
     */
    int activeFilterId = -1;
    int skippedFrames;
    /**
     * Updated by onFrameRendered on each rendered frame; lastFrameTextureId is the texture to
     * record.
     */
    int renderedFrames, lastFrameTextureId, lastFrameWidth, lastFrameHeight, lastFrameOrientation;

    private OSDBuilder osdBuilder;
    private View osdView;
    /**
     * The rect last filled in by refreshOSD for a non-null bitmap, in preview coordinates; null
     * until then.
     */
    Rect osdRect;

    /**
     * The renderer is built before the host because the host drives it, and the host is added to
     * the container at once so its surface callbacks can start the chain that opens the camera.
     */
    public RecorderCamera(FrameLayout container) {
        this.container = container;
        context = container.getContext();
        renderer = new GL2Renderer(this);
        host = new GLRendererHost(context, renderer);
        container.addView(host);
    }

    public void setFaceBitmap(Bitmap bitmap) {
        faceBitmap = bitmap;
    }

    public void setCustomData(ICustomData data) {
        renderer.setCustomData(data);
    }

    Resources getResources() {
        return context.getResources();
    }

    StateHolder getStateHolder() {
        return stateHolder;
    }

    /**
     * Runs startPreview on the main looper, so camera setup happens on the main thread whichever
     * thread calls onRendererReady.
     */
    final Runnable pendingTask = new Runnable() {
        @Override
        public void run() {
            startPreview();
        }
    };

    /**
     * The same work as pendingTask in a separate Runnable object, so the two can be posted to or
     * removed from mainHandler independently.
     */
    final Runnable surfaceChangedTask = new Runnable() {
        @Override
        public void run() {
            startPreview();
        }
    };

    /**
     * On the main thread, while the renderer is active: opens the camera if needed, hands its size and
     * facing to the renderer and previews into the renderer's SurfaceTexture.
     */
    private void startPreview() {
        if (!rendererActive) {
            return;
        }
        // The camera is opened only once; later calls, such as after a surface change, reuse the
        // device and its recorded preview size until releasePreview clears it.
        if (cameraDevice == null) {
            cameraDevice = Camera.open(CAMERA_ID);
            Camera.getCameraInfo(CAMERA_ID, cameraInfo);
            final Camera.Size size = cameraDevice.getParameters().getPreviewSize();
            previewConfig.setPreviewSize(size.width, size.height);
        }
        renderer.resetPreviewSize();
        renderer.updatePreviewSize();
        // Facing is read here and handed over through queueEvent, so the renderer's facing changes
        // only on its own GL thread.
        final boolean front = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        host.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setFacingFront(front);
            }
        });
        // If the texture cannot be attached, the failure is logged and the preview is not started.
        try {
            cameraDevice.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            RecorderLog.writeLog("setPreviewTexture failed: " + e);
            return;
        }
        cameraDevice.startPreview();
    }

    void onRendererReady() {
        mainHandler.post(pendingTask);
    }

    void onSurfaceTextureCreated(SurfaceTexture st, EGLContext eglContext, int textureId) {
        surfaceTexture = st;
        // Each frame the camera writes into the texture posts one draw to the GL thread through
        // requestRender.
        st.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                host.requestRender();
            }
        });
    }

    /**
     * @return the preview size of the camera last opened, 0 x 0 before one opens
     */
    PreviewConfig getPreviewConfig() {
        return previewConfig;
    }

    /**
     * The camera's mounting angle from the CameraInfo read when the camera was opened.
     */
    int getOrientation() {
        return cameraInfo.orientation;
    }

    /**
     * @return the preview's rotation for the display's rotation, as Camera.setDisplayOrientation takes it
     */
    int getDisplayRotation() {
        // getRotation returns 0 to 3 for quarter turns, so degrees is 0, 90, 180 or 270. A front
        // camera is mirrored, so its sum is negated: orientation 270 at rotation 0 gives (360 -
        // 270) % 360 = 90. A back camera subtracts instead: orientation 90 at display rotation 1
        // gives (90 - 90 + 360) % 360 = 0.
        final int degrees = 90 * ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        }
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    void stopPreview() {
        // The flag is set before the device is stopped, and even when no camera is open.
        previewSuspended = true;
        if (cameraDevice != null) {
            cameraDevice.stopPreview();
        }
    }

    void releasePreview() {
        if (cameraDevice != null) {
            // Cleared after release so the next startPreview opens the camera again.
            cameraDevice.release();
            cameraDevice = null;
        }
    }

    void onRendererReleased() {
        // Dropped at once; the OSD teardown is posted to the main thread, where osdTask and
        // setOSDBuilder also use the builder and its view.
        surfaceTexture = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (osdBuilder != null) {
                    // Removing osdTask ends its self-reposting loop; the tests expect refreshes to
                    // stop and cleanUp to run once.
                    osdBuilder.removeCallbacks(osdView, container, osdTask);
                    osdBuilder.cleanUp();
                }
            }
        });
    }

    void addFilter(int id, boolean active) {
        // Ids keep the order they are added in, duplicates included.
        filterIds.add(id);
        if (active) {
            activeFilterId = id;
        }
    }

    void onNoFilters() {
        RecorderLog.writeLog("no filters");
    }

    /**
     * Keeps the frame to record: the processed texture when there is one, else the camera's.
     */
    void onFrameRendered(EGLContext eglContext, SurfaceTexture st, int configHandle, float[] matrix,
                         int[] beautifyData, int textureId, int orientation, int width, int height,
                         boolean facingFront, int resultTextureId) {
        renderedFrames++;
        // A positive result texture wins: 99 gives 99, while 0 or a negative value falls back to
        // the camera's textureId.
        lastFrameTextureId = resultTextureId > 0 ? resultTextureId : textureId;
        lastFrameWidth = width;
        lastFrameHeight = height;
        lastFrameOrientation = orientation;
    }

    void onFrameSkipped() {
        skippedFrames++;
    }

    /**
     * Shows the builder's view over the preview and renders it into each frame.
     */
    public void setOSDBuilder(OSDBuilder builder) {
        osdBuilder = builder;
        // The view goes over the preview, after the host view, and osdTask is started through the
        // builder's own post rather than mainHandler, so the builder's removeCallbacks can stop
        // it.
        osdView = builder.addView(container, true, true);
        builder.post(osdTask);
    }

    private final Runnable osdTask = new Runnable() {
        @Override
        public void run() {
            // Size is read on each run, so the OSD follows the preview size of the camera last
            // opened.
            final int width = previewConfig.getPreviewWidth(), height = previewConfig.getPreviewHeight();
            final Rect rect = new Rect(0, 0, width, height);
            // refreshOSD may move or resize rect in place; the rect is kept only when a bitmap
            // comes back.
            final Bitmap bitmap = osdBuilder.refreshOSD(osdView, true, rect);
            if (bitmap != null) {
                osdRect = rect;
                // Width and height are captured per run, so the renderer draws with the size this
                // bitmap was made for even if the preview changes later.
                host.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.renderOSD(bitmap, width, height);
                    }
                });
            }
            // Reposts itself after every run, bitmap or not, until removeCallbacks in
            // onRendererReleased takes it off.
            osdBuilder.post(this);
        }
    };
}

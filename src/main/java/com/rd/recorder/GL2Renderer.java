/*
 * Drives camera preview rendering on the GL thread through native methods. onSurfaceCreated makes
 * the camera texture, wraps it in a SurfaceTexture and loads filters. onSurfaceChanged and
 * updatePreviewSize store the sizes and send renderState back to INIT_PREVIEW_VIEW, where
 * onDrawFrame builds the native configuration once the sizes are known. After that, each frame is
 * drawn, optionally through the frame renderer from RecorderManager, and handed to the camera. A
 * Handler running bitmapTask pulls a custom bitmap from customData and passes it to native code.
 * Frame drawing and bitmap changes lock on this instance, while size and configuration updates
 * lock on lock.
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.rd.lib.utils.LogUtil;
import com.rd.recorder.config.PreviewConfig;
import com.rd.recorder.gl.GLRendererHost;
import com.rd.recorder.log.RecorderLog;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

class GL2Renderer implements GLRendererHost.GLRenderer {

    static {
        // Loads the library that backs every native method below; it runs once, when the class is
        // initialized.
        System.loadLibrary("recorder");
    }

    /**
     * Holds one of IDLE, POPULATE_FILTERS, INIT_PREVIEW_VIEW or STATE_IMAGE_WATERMARK and selects
     * what onDrawFrame does.
     */
    private int renderState;
    private int m_nNativeHandle;
    private RecorderCamera camera;
    private int viewWidth, viewHeight, previewWidth, previewHeight;
    private int orientation;
    private int textureId;
    private SurfaceTexture surfaceTexture;
    /**
     * Filled from the SurfaceTexture on each drawn frame and passed to native rendering and to
     * onFrameRendered.
     */
    private final float[] texMatrix = new float[16];
    private boolean facingFront;
    /**
     * Default beautify parameters used when beautify is enabled at construction; the first element
     * is what getBeautifyId reports.
     */
    private final int[] beautifyParams = new int[]{0, 0x103};
    private int[] beautifyData;
    private final int[] beautifyBuffer = new int[1];
    private final static String TAG = "GL2Renderer";
    private int bitmapState = 0;

    private long lastFrameTime = 0;

    /**
     * Native configuration handle from initilizeConfiguration; -1 means configuration failed, and
     * the renderer stays in INIT_PREVIEW_VIEW and retries on the next frame.
     */
    int configHandle;


    public void setBeautifyData(final int[] beautifyData) {
        this.beautifyData = beautifyData;
    }

    public int getBeautifyId() {

        // Returns 0 when beautify data is null, otherwise its first element.
        return beautifyData == null ? 0 : beautifyData[0];

    }




    public GL2Renderer(RecorderCamera camera) {
        this.camera = camera;
        // Beautify data is set only if beautify is enabled at construction time; setBeautifyData
        // can replace it later.
        beautifyData = RecorderManager.isBeautifyEnabled() ? beautifyParams : null;

    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setFacingFront(final boolean facingFront) {
        RecorderLog.writeLog("setCameraIsFacingFront-》" + facingFront);
        this.facingFront = facingFront;
        // The native side gets the camera's current orientation together with the facing flag.
        setFacingFrontCamera(this.facingFront, camera.getOrientation());
    }

    private boolean ready = true;

    private void setCameraState(final int state) {
        // The camera's state holder is set to 1 on surface creation, size update and destruction,
        // and to 0 at the start of each fully configured frame.
        camera.getStateHolder().setState(state);
    }

    public boolean paused = false;

    void resetCamera() {
        resetSkipFrames(0);
    }

    public void resetPreviewSize() {
        synchronized (this) {
            // Negative sizes make the INIT_PREVIEW_VIEW branch of onDrawFrame return early until
            // updatePreviewSize stores real ones.
            previewHeight = previewWidth = -1;
        }
    }

    @Override
    public void onDrawStart(GL10 gl) {
    }


    public void setCustomData(ICustomData data) {
        this.customData = data;
    }

    @Override
    public void onDrawEnd(GL10 gl) {
    }

    /**
     * Checks whether the GPU is an older Mali model.
     */


    private void checkMaliGpu() {


        // The check runs only when the preview is wider or taller than 640 pixels.
        final PreviewConfig config = camera.getPreviewConfig();

        if (config.getPreviewWidth() > 640 || config.getPreviewHeight() > 640) {

            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);


            if (!TextUtils.isEmpty(renderer) && renderer.contains("Mali-")) {

                String model = "";

                // Mali-T or Mali-MP
                if (renderer.contains("T")) {

                    // For a renderer string such as "Mali-T760", this takes the text after the
                    // first "T", giving "760".
                    model = renderer.substring(renderer.indexOf("T") + 1, renderer.length());

                } else if (renderer.contains("MP")) {

                    // For a string such as "Mali-400 MP", this takes the text between the first
                    // "-" and "MP", giving "400 ", which trim cleans up before parsing.
                    model = renderer.substring(renderer.indexOf("-") + 1, renderer.indexOf("MP"));

                }

                if (!TextUtils.isEmpty(model)) {
                    final int version = Integer.parseInt(model.trim());
                    // A model number below 800 flags the GPU as low-end; the flag is set through
                    // the camera's main handler rather than on the GL thread.
                    if (version < 800) {
                        camera.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                RecorderManager.setLowEndGpu(true);
                            }
                        });
                    }
                }
            }
        }

    }


    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (RecorderManager.checkGpuEnabled) {

            // Runs here because reading GL_RENDERER needs the GL thread with a current context.
            checkMaliGpu();
        }


        camera.rendererActive = true;
        // The native side creates the camera texture, and the SurfaceTexture wraps it so that
        // camera frames land in that texture.
        textureId = initilize();
        surfaceTexture = new SurfaceTexture(textureId);
        // onDrawFrame moves from POPULATE_FILTERS to INIT_PREVIEW_VIEW on the next frame.
        renderState = POPULATE_FILTERS;

        // Filters are registered with the native side before the camera gets the texture and is
        // told the renderer is ready.
        initFilters();
        camera.onSurfaceTextureCreated(surfaceTexture, EGL14.eglGetCurrentContext(), textureId);
        setCameraState(1);
        camera.onRendererReady();

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // Clears any suspension, cancels pending camera tasks and queues the surface-changed task
        // again, so only one such task is pending for the latest size.
        camera.previewSuspended = false;
        camera.mainHandler.removeCallbacks(camera.pendingTask);
        camera.mainHandler.removeCallbacks(camera.surfaceChangedTask);
        camera.mainHandler.post(camera.surfaceChangedTask);

        // The pause makes the next configured frame be consumed and skipped; the flag clears
        // itself on that frame.
        setPaused(true);
        updatePreviewSize();

    }

    public void updatePreviewSize() {
        synchronized (lock) {

            final PreviewConfig previewInfo = camera.getPreviewConfig();

            final int ori = camera.getDisplayRotation();
            // Together with the check below, any state at or past INIT_PREVIEW_VIEW is sent back
            // to it, so the native configuration is rebuilt for the new sizes; IDLE and
            // POPULATE_FILTERS are left as they are.
            if (renderState > INIT_PREVIEW_VIEW) {
                renderState = INIT_PREVIEW_VIEW;
            }

            // At a 90 or 270 degree display rotation, width and height swap: a 1280x720 preview
            // gives previewWidth 720 and previewHeight 1280.
            if (ori % 180 != 0) {
                previewWidth = previewInfo.getPreviewHeight();
                previewHeight = previewInfo.getPreviewWidth();
            } else {
                previewWidth = previewInfo.getPreviewWidth();
                previewHeight = previewInfo.getPreviewHeight();
            }

            if (renderState >= INIT_PREVIEW_VIEW) {
                renderState = INIT_PREVIEW_VIEW;
            }
            setCameraState(1);

            RecorderLog.writeLog(toString() + "oninitPreviewSize "
                    + previewWidth + "," + previewHeight + ",status:"
                    + renderState);
        }
    }

    @Override
    public void onSurfaceDestroyed(GL10 gl) {
        // The camera preview is stopped and released before the SurfaceTexture it fed, and the
        // frame listener is detached before the texture is released.
        camera.rendererActive = false;
        camera.stopPreview();
        camera.releasePreview();
        camera.onRendererReleased();

        if (surfaceTexture != null) {

            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        setCameraState(1);
        // Native resources are freed last, after the Java-side texture wrapper is gone.
        release();
    }

    public void setPaused(final boolean pause) {
        paused = pause;
    }

    private int skipFrames = 0;

    public void resetSkipFrames(final int skips) {
        skipFrames = 0;
    }


    /**
     * Render states advance in this order: surface creation sets POPULATE_FILTERS, the next frame
     * moves to INIT_PREVIEW_VIEW, and a successful native configuration moves to
     * STATE_IMAGE_WATERMARK, where frames are drawn.
     */
    private final static int IDLE = 0;

    private final static int POPULATE_FILTERS = 1;

    private final static int INIT_PREVIEW_VIEW = 2;

    private final static int STATE_IMAGE_WATERMARK = 3;

    @Override
    public void onDrawFrame(GL10 gl) {
        switch (renderState) {
            case IDLE:
                break;
            case POPULATE_FILTERS:
                renderState = INIT_PREVIEW_VIEW;
                break;
            case INIT_PREVIEW_VIEW:
                // Nothing is configured until both the surface size and the preview size are
                // positive; resetPreviewSize sets -1 to hold this branch.
                if (previewWidth <= 0 || previewHeight <= 0 || viewWidth <= 0
                        || viewHeight <= 0) {
                    return;
                }


                synchronized (lock) {
                    orientation = camera.getOrientation();
                    LogUtil.i(TAG, "Initialize range oritation:" + orientation + ",preview: "
                            + previewWidth + "*" + previewHeight + "----" + viewWidth + "*" + viewHeight);
                    // The config's params carry view size, preview size and facing to the native
                    // side, together with the camera orientation read just above.
                    PreviewConfig config = new PreviewConfig();
                    config.setViewSize(viewWidth, viewHeight);
                    config.setPreviewSize(previewWidth, previewHeight);
                    config.setFacingFront(facingFront);

                    configHandle = initilizeConfiguration(config.getParams(), orientation);


                    if (-1 != configHandle) {
                        GLES20.glClearColor(0, 0, 0, 1f);

                        renderState = STATE_IMAGE_WATERMARK;
                    }
                    camera.previewSuspended = false;

                    // With an external frame renderer, the first configured frame is skipped
                    // through the pause flag.
                    if (RecorderManager.getFrameRenderer() != null) {
                        setPaused(true);
                    }
                }
                break;
            case STATE_IMAGE_WATERMARK:

                // Sets the camera state to 0 on every frame drawn in this state.
                setCameraState(0);

                int resultTextureId = 0;
                synchronized (this) {


                    // The texture is updated before the pause check, so a skipped frame is still
                    // consumed from the SurfaceTexture.
                    surfaceTexture.updateTexImage();

                    if (paused || camera.previewSuspended) {
                        // A skipped frame passes null to renderFrameFace, tells the camera and
                        // unpauses, so one pause skips exactly one frame.
                        renderFrameFace(null);

                        camera.onFrameSkipped();
                        setPaused(false);


                        return;
                    }

                    surfaceTexture.getTransformMatrix(texMatrix);

                    // With an external renderer, the camera texture goes through native rendering
                    // with beautify data (type 1), then the external renderer, then native
                    // rendering again without beautify data (type 0). If the external renderer
                    // returns zero, a negative id or the camera texture itself, the second pass is
                    // skipped and resultTextureId stays 0.
                    if (RecorderManager.getFrameRenderer() != null) {
                        //渲染美颜
                        int beautyTextureId = renderTexture(
                                textureId, texMatrix,
                                1,
                                beautifyData, RecorderManager.getBeautifyLevel()

                        );


                        //第三方美颜
                        final int externalTextureId = RecorderManager.getFrameRenderer().onDrawFrame(beautyTextureId, texMatrix, 0);


                        if (externalTextureId > 0 && externalTextureId != textureId) {

                            //再次渲染美颜
                            resultTextureId = renderTexture(
                                    externalTextureId,
                                    texMatrix, 0, null, RecorderManager.getBeautifyLevel()
                            );
                        }
                    } else {
                        // Each frame posts bitmapTask to refresh the custom bitmap, draws the
                        // camera's face bitmap and renders the preview with the beautify data.
                        handler.post(bitmapTask);
                        renderFrameFace(camera.faceBitmap);
                        resultTextureId = renderPreivewData(beautifyData, texMatrix, RecorderManager.getBeautifyLevel());
                    }


                    // Reached only for drawn frames; the camera receives the current context,
                    // configuration handle, matrix, sizes, orientation and the result texture,
                    // which is 0 when no output texture was produced.
                    camera.onFrameRendered(

                            EGL14.eglGetCurrentContext(), surfaceTexture,
                            configHandle, texMatrix,
                            beautifyData, textureId, orientation,
                            previewWidth, previewHeight,
                            facingFront,
                            resultTextureId);
                }
                break;
        }
    }

    /**
     * Guards preview size and configuration changes; frame drawing and bitmap updates use this
     * instance's monitor instead.
     */
    private final Object lock = new Object();

    private void initFilters() {
        try {
            String filters[] = camera.getResources().getAssets()
                    .list("filter");
            boolean isActive = true;
            if (filters != null && filters.length > 0) {
                for (int i = 0; i < filters.length; i++) {
                    try {
                        final String name = filters[i];

                        // The id is the part of the asset name before the first "-", so an entry
                        // named "12-soft" gives id 12; a name without a numeric prefix throws, and
                        // only that entry is skipped.
                        final String[] value = name.split("-");

                        if (value != null && value.length > 0) {
                            int id = Integer.parseInt(value[0]);

                            // The first entry that parses is added as active and all later ones as
                            // inactive; the filter is added before loadFilter runs, so it is
                            // listed even if its data fails to load.
                            camera.addFilter(id, isActive);
                            isActive = false;
                            loadFilter(id, "filter/" + name);
                        }
                    } catch (Exception e) {
                    }

                }
            } else {
                // Called when the filter asset folder is empty or absent.
                camera.onNoFilters();
            }
        } catch (IOException e) {

        }
    }

    /**
     * Reads a filter asset and hands it to the native renderer.
     *
     * @return true if the asset could not be read
     */
    private boolean loadFilter(final int filterId, final String assetPath) {
        try {
            InputStream inputStream = camera.getResources().getAssets()
                    .open(assetPath);
            // The whole asset is read into one buffer sized by available().
            byte[] data = new byte[inputStream.available()];
            inputStream.read(data);
            inputStream.close();
            // A negative native result is only logged.
            if (initilizeFilter(filterId, data) < 0) {
                LogUtil.e(TAG, "Initilize camera filter failed!");
                return false;
            }
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    private native int initilize();

    private native int initilizeConfiguration(int params[], int orientation);

    private native int initilizeFilter(int filterId, byte fileContent[]);

    private native void release();

    private native int renderTexture(int textureId, float matrix[], int type,
                                     int beautifyParams[], int beautifyLevel);

    private native void setFacingFrontCamera(boolean facingFront,
                                             int orientation);


    /**
     * 渲染预览数据
     *
     * @param beautifyParams
     * @param matrix
     * @param beautifyLevel 美颜强度
     * @return 渲染的纹理ID
     */
    private native int renderPreivewData(
            int beautifyParams[], float[] matrix, int beautifyLevel
    );


    /**
     * 设置自定义帧图片
     *
     * @param bitmap
     */

    public native void initilizeCustomFrameBmp(Bitmap bitmap);


    /**
     * 渲染设置的 bitmap 图片。
     *
     * @param bitmap
     */

    public native void renderFrameFace(Bitmap bitmap);


    private ICustomData customData;


    /**
     * 设置显示OSD的数据源。
     *
     * @param bitmap
     * @param width  画布的宽度
     * @param height 画布的高度
     */
    public native void renderOSD(Bitmap bitmap, int width, int height);


    private long lastBitmapTime = 0;

    private Bitmap lastBitmap = null;

    private boolean bitmapUpdateEnabled = true;

    private boolean bitmapReady = false;


    /**
     * Runs on handler: it fetches the current bitmap from customData and posts a set or clear
     * message; the previous bitmap is recycled when a different one replaces it.
     */
    private Runnable bitmapTask = new Runnable() {
        @Override
        public void run() {

            if (customData != null) {

                lastBitmapTime = System.currentTimeMillis();

                final Bitmap bm = customData.getBmp();

                if (bm != null && !bm.isRecycled()) {

                    if (lastBitmap != null && lastBitmap != bm && !lastBitmap.isRecycled()) {

                        lastBitmap.recycle();
                    }
                    // The message carries the bitmap to handleMessage, which passes it to native
                    // code.
                    handler.obtainMessage(MSG_SET_BITMAP, bm).sendToTarget();
                    lastBitmap = bm;
                } else {

                    handler.obtainMessage(MSG_CLEAR_BITMAP).sendToTarget();

                }
            } else {
                handler.obtainMessage(MSG_CLEAR_BITMAP).sendToTarget();
            }

        }
    };

    public boolean customBitmapActive = false;

    private final int MSG_SET_BITMAP = 56, MSG_CLEAR_BITMAP = 57;

    /**
     * Created with the default constructor, so it uses the looper of the thread that constructs
     * the renderer.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_SET_BITMAP: {
                    // Locks the same monitor as frame drawing, so the native bitmap does not
                    // change while a frame is being drawn.
                    synchronized (GL2Renderer.this) {

                        initilizeCustomFrameBmp((Bitmap) msg.obj);

                        customBitmapActive = true;
                    }
                }
                break;
                case MSG_CLEAR_BITMAP: {
                    synchronized (GL2Renderer.this) {


                        customBitmapActive = false;
                        initilizeCustomFrameBmp(null);
                    }
                }
                break;
            }

            // onDrawFrame posts bitmapTask once per frame; dropping any copies still queued after
            // each message collapses that backlog.
            handler.removeCallbacks(bitmapTask);
        }
    };


}

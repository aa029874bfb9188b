package com.rd.recorder;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the renderer's native library ("recorder"), a GL renderer that is not rebuilt here. Under
 * Robolectric it plays GL2Renderer's native methods: texture ids come from GLES20.glGenTextures, a
 * configuration gets a handle (-1 when a size is not positive or over MAX_SIZE, the usual GL_MAX_TEXTURE_SIZE),
 * a filter's bytes 0 (-1 when empty), and
 * it keeps what it was last handed so that a test can read it. It draws nothing.
 */
@Implements(GL2Renderer.class)
public class ShadowGL2Renderer {

    public static final int MAX_SIZE = 4096;

    public int[] config;
    public int configOrientation, configAttempts;
    public final Map<Integer, byte[]> filters = new LinkedHashMap<>();
    public boolean facingFront;
    public int facingOrientation;
    /** Input texture of each renderTexture pass, in order. */
    public final List<Integer> passes = new ArrayList<>();
    public int[] beautifyData;
    public int beautifyLevel;
    public Bitmap customBitmap, faceBitmap, osdBitmap;
    public int osdWidth, osdHeight;
    public boolean released;
    private int handles, outputTexture;

    private static int genTexture() {
        final int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        return ids[0];
    }

    @Implementation
    protected int initilize() {
        released = false;
        return genTexture();
    }

    @Implementation
    protected int initilizeConfiguration(int[] params, int orientation) {
        configAttempts++;
        for (int i = 0; i < 4; i++) {
            if (params.length != 5 || params[i] <= 0 || params[i] > MAX_SIZE) {
                return -1;
            }
        }
        config = params;
        configOrientation = orientation;
        return ++handles;
    }

    @Implementation
    protected int initilizeFilter(int filterId, byte[] fileContent) {
        if (fileContent.length == 0) {
            return -1;
        }
        filters.put(filterId, fileContent);
        return 0;
    }

    @Implementation
    protected void release() {
        released = true;
        config = null;
    }

    private int render(int[] beautify, int level) {
        beautifyData = beautify;
        beautifyLevel = level;
        if (outputTexture == 0) {
            outputTexture = genTexture();
        }
        return outputTexture;
    }

    @Implementation
    protected int renderTexture(int textureId, float[] matrix, int type, int[] beautify, int level) {
        passes.add(textureId);
        return render(beautify, level);
    }

    @Implementation
    protected int renderPreivewData(int[] beautify, float[] matrix, int level) {
        return render(beautify, level);
    }

    @Implementation
    protected void setFacingFrontCamera(boolean facingFront, int orientation) {
        this.facingFront = facingFront;
        facingOrientation = orientation;
    }

    @Implementation
    public void initilizeCustomFrameBmp(Bitmap bitmap) {
        customBitmap = bitmap;
    }

    @Implementation
    public void renderFrameFace(Bitmap bitmap) {
        faceBitmap = bitmap;
    }

    @Implementation
    public void renderOSD(Bitmap bitmap, int width, int height) {
        osdBitmap = bitmap;
        osdWidth = width;
        osdHeight = height;
    }
}

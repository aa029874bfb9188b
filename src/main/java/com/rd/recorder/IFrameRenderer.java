package com.rd.recorder;

/**
 * The app's own pass over each camera frame (RecorderManager.setFrameRenderer), on the GL thread.
 */
public interface IFrameRenderer {

    /**
     * @return the id of the texture that the app drew into, or 0 or the given id to keep the given texture
     */
    int onDrawFrame(int textureId, float[] matrix, int type);
}

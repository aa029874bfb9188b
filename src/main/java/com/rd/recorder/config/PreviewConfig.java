package com.rd.recorder.config;

/**
 * The sizes and facing that the native renderer is configured with.
 */
public class PreviewConfig {

    private int viewWidth, viewHeight, previewWidth, previewHeight;
    private boolean facingFront;

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void setFacingFront(boolean facingFront) {
        this.facingFront = facingFront;
    }

    /**
     * @return the native configuration: view width, view height, preview width, preview height, facing front 1/0
     */
    public int[] getParams() {
        return new int[]{viewWidth, viewHeight, previewWidth, previewHeight, facingFront ? 1 : 0};
    }
}

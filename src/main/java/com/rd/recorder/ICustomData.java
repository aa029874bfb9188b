package com.rd.recorder;

import android.graphics.Bitmap;

/**
 * The app's source of a custom frame bitmap, asked once a frame (RecorderCamera.setCustomData).
 */
public interface ICustomData {

    /**
     * @return the bitmap to draw on the frame, or null for none
     */
    Bitmap getBmp();
}

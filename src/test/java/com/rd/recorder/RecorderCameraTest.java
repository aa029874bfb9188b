package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.hardware.Camera.CameraInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecorderCameraTest {

    @Before
    public void resetSettings() {
        RecorderManager.setBeautifyEnabled(false);
        RecorderManager.setBeautifyLevel(0);
        RecorderManager.setFrameRenderer(null);
        RecorderManager.setLowEndGpu(false);
        RecorderManager.checkGpuEnabled = true;
    }

    /** Surface created and sized, then frames: one to populate, one to configure, one skipped. */
    private static PreviewHost started(int facing, int orientation) {
        final PreviewHost host = new PreviewHost(facing, orientation);
        host.create();
        host.change(720, 1280);
        host.frames(3);
        return host;
    }

    @Test
    public void drawsCameraFrameWithBeautify() {
        RecorderManager.setBeautifyEnabled(true);
        RecorderManager.setBeautifyLevel(5);
        final PreviewHost host = started(CameraInfo.CAMERA_FACING_BACK, 90);
        final Bitmap face = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        host.camera.setFaceBitmap(face);
        host.frames(1);

        final ShadowGL2Renderer nativeSide = host.nativeSide();
        assertEquals(1, host.camera.renderedFrames);
        assertSame(face, nativeSide.faceBitmap);
        assertEquals(5, nativeSide.beautifyLevel);
        assertEquals(host.camera.renderer.getBeautifyId(), nativeSide.beautifyData[0]);
        assertEquals(480, host.camera.lastFrameWidth);
        assertEquals(640, host.camera.lastFrameHeight);
        assertEquals(90, host.camera.lastFrameOrientation);
    }
}

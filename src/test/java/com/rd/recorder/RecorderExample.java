package com.rd.recorder;

import android.graphics.Bitmap;
import android.hardware.Camera.CameraInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The library's example, as an app uses it: beautify on, the preview in the app's FrameLayout, a face
 * bitmap and a text OSD (OSDBuilderTest.TextOSD); the camera, the window's surface and the frames are
 * Robolectric's (PreviewHost).
 * Run it with: mvn -q test -Dtest=RecorderExample
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderExample {

    @Test
    public void run() {
        RecorderManager.setBeautifyEnabled(true);
        RecorderManager.setBeautifyLevel(3);
        final PreviewHost host = new PreviewHost(CameraInfo.CAMERA_FACING_BACK, 90);
        final RecorderCamera camera = host.camera;
        camera.setFaceBitmap(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        camera.setOSDBuilder(new OSDBuilderTest.TextOSD(host.activity));

        host.create();
        host.change(720, 1280);
        for (int i = 1; i <= 5; i++) {
            host.frames(1);
            System.out.println("camera frame " + i + ": drawn " + camera.renderedFrames + ", skipped "
                    + camera.skippedFrames + ", texture to record " + camera.lastFrameTextureId);
        }
        host.idleFor(200);

        final ShadowGL2Renderer nativeSide = host.nativeSide();
        System.out.println("filters registered: " + camera.filterIds + ", active " + camera.activeFilterId);
        System.out.println("native configuration (view w, h, preview w, h, front): "
                + Arrays.toString(nativeSide.config) + ", orientation " + nativeSide.configOrientation);
        System.out.println("OSD bitmap: " + (nativeSide.osdBitmap == null ? "none"
                : nativeSide.osdBitmap.getWidth() + "x" + nativeSide.osdBitmap.getHeight())
                + ", placed at " + camera.osdRect + " in " + nativeSide.osdWidth + "x" + nativeSide.osdHeight);
        host.destroy();
    }
}

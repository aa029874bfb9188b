/*
 * Runs the whole preview chain under Robolectric through PreviewHost and checks, on the renderer's
 * shadow, what reaches it: filters, the native configuration and its retries, beauty settings,
 * face and custom bitmaps, an app frame renderer's extra pass, skipped frames, the front camera's
 * facing, the Mali GPU check, and teardown on surface destruction.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.opengl.GLES20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowGLES20;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecorderCameraTest {

    @Before
    public void resetSettings() {
        RecorderManager.setBeautifyEnabled(false);
        RecorderManager.setBeautifyLevel(0);
        RecorderManager.setFrameRenderer(null);
        RecorderManager.setLowEndGpu(false);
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
    public void startsPreviewAndLoadsFilters() {
        final PreviewHost host = new PreviewHost(CameraInfo.CAMERA_FACING_BACK, 90);
        // The constructor alone adds the GL host as the container's first child.
        assertSame(host.camera.host, host.container.getChildAt(0));
        host.create();

        // "bad-name" does not parse: skipped; only the first registered is active.
        assertEquals(Arrays.asList(0, 5), host.camera.filterIds);
        assertEquals(0, host.camera.activeFilterId);
        assertEquals(Arrays.asList(0, 5), Arrays.asList(host.nativeSide().filters.keySet().toArray()));
        // Creating the surface alone is enough to open the camera and start previewing.
        assertTrue(shadowOf(host.camera.cameraDevice).isPreviewing());
    }

    @Test
    public void configuresNativeSideWithSizesAndRotation() {
        final PreviewHost host = started(CameraInfo.CAMERA_FACING_BACK, 90);
        final ShadowGL2Renderer nativeSide = host.nativeSide();
        // 640x480 swapped at 90 degrees.
        assertArrayEquals(new int[]{720, 1280, 480, 640, 0}, nativeSide.config);
        assertEquals(90, nativeSide.configOrientation);

        // A size change after configuration configures again; a failed configuration is retried each frame.
        host.change(720, ShadowGL2Renderer.MAX_SIZE + 1);
        final int attempts = nativeSide.configAttempts;
        host.frames(2);
        // MAX_SIZE + 1 fails configuration, so each of the two frames tries once more and none is
        // rendered.
        assertEquals(attempts + 2, nativeSide.configAttempts);
        assertEquals(0, host.camera.renderedFrames);
        host.change(1080, 1920);
        host.frames(1);
        // A valid size afterwards configures on the next frame and keeps the swapped 480x640
        // preview.
        assertArrayEquals(new int[]{1080, 1920, 480, 640, 0}, nativeSide.config);

        // Not swapped at 180 degrees.
        assertArrayEquals(new int[]{720, 1280, 640, 480, 0}, started(CameraInfo.CAMERA_FACING_BACK, 180).nativeSide().config);
    }

    @Test
    public void drawsCameraFrameWithBeautify() {
        // Set before the host starts, so the settings are in place for the first frame.
        RecorderManager.setBeautifyEnabled(true);
        RecorderManager.setBeautifyLevel(5);
        final PreviewHost host = started(CameraInfo.CAMERA_FACING_BACK, 90);
        final Bitmap face = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        host.camera.setFaceBitmap(face);
        // One frame past started is the first rendered one; the last-frame values are the swapped
        // 480x640 at 90 degrees.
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

    @Test
    public void drawsWithExternalFrameRenderer() {
        final int[] returned = {0};
        // The lambda returns whatever returned[0] holds at each frame.
        RecorderManager.setFrameRenderer((textureId, matrix, type) -> returned[0]);
        final PreviewHost host = started(CameraInfo.CAMERA_FACING_BACK, 90);
        final ShadowGL2Renderer nativeSide = host.nativeSide();

        returned[0] = 99;
        host.frames(1);
        final int cameraTexture = nativeSide.passes.get(0);
        // A returned 99 adds a second pass on texture 99, and the recorded texture is positive.
        assertEquals(Arrays.asList(cameraTexture, 99), nativeSide.passes);
        assertTrue(host.camera.lastFrameTextureId > 0);

        // No second pass for 0 or for the camera's own texture: the camera texture is recorded.
        for (int id : new int[]{0, cameraTexture}) {
            nativeSide.passes.clear();
            returned[0] = id;
            host.frames(1);
            assertEquals(Arrays.asList(cameraTexture), nativeSide.passes);
            assertEquals(cameraTexture, host.camera.lastFrameTextureId);
        }
    }

    @Test
    public void skipsFrameAfterSurfaceChangeAndWhileSuspended() {
        final PreviewHost host = started(CameraInfo.CAMERA_FACING_BACK, 90);
        // started gives one skipped frame after the surface change and none rendered.
        assertEquals(1, host.camera.skippedFrames);
        assertEquals(0, host.camera.renderedFrames);
        host.frames(1);
        assertEquals(1, host.camera.renderedFrames);

        // After stopPreview both new frames are skipped: 1 + 2 = 3.
        host.camera.stopPreview();
        host.frames(2);
        assertEquals(3, host.camera.skippedFrames);
        assertEquals(1, host.camera.renderedFrames);
    }

    @Test
    public void handsCustomBitmapEachFrame() {
        final Bitmap first = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        final Bitmap second = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        final Bitmap[] current = {first};
        final PreviewHost host = started(CameraInfo.CAMERA_FACING_BACK, 90);
        host.camera.setCustomData(() -> current[0]);
        final ShadowGL2Renderer nativeSide = host.nativeSide();

        host.frames(2);
        // The same bitmap over two frames is not recycled.
        assertSame(first, nativeSide.customBitmap);
        assertFalse(first.isRecycled());
        current[0] = second;
        host.frames(1);
        assertSame(second, nativeSide.customBitmap);
        // A new bitmap recycles the previous one.
        assertTrue(first.isRecycled());
        current[0] = null;
        host.frames(1);
        assertNull(nativeSide.customBitmap);
        // A null bitmap clears the native side's bitmap and turns custom drawing off.
        assertFalse(host.camera.renderer.customBitmapActive);
    }

    @Test
    public void frontCameraFacingAndOrientationReachRenderer() {
        final ShadowGL2Renderer nativeSide = started(CameraInfo.CAMERA_FACING_FRONT, 270).nativeSide();
        // Front camera at 270 degrees: facing reaches the renderer and shows as 1 in the config,
        // and the preview is still swapped.
        assertTrue(nativeSide.facingFront);
        assertEquals(270, nativeSide.facingOrientation);
        assertArrayEquals(new int[]{720, 1280, 480, 640, 1}, nativeSide.config);
        assertEquals(270, nativeSide.configOrientation);
    }

    /** The host's GPU name. */
    @Implements(GLES20.class)
    public static class ShadowGpu extends ShadowGLES20 {
        static String name;

        @Implementation
        protected static String glGetString(int which) {
            // The same name for every glGetString query, so the renderer reads ShadowGpu.name as
            // the GPU.
            return name;
        }
    }

    @Test
    @Config(shadows = ShadowGpu.class)
    public void oldMaliGpuMarksLowEnd() {
        // Each case: GPU name, preview wider than 640, expected low-end flag. Among these, T760
        // and 400 MP with 1280 are low end, T880 is not, and 400 MP with 640 is not.
        final Object[][] cases = {
                {"Mali-T760", true, true}, {"Mali-400 MP", true, true},
                {"Mali-T880", true, false}, {"Mali-400 MP", false, false}};
        for (Object[] c : cases) {
            // Reset per case, since the flag is static and a true from an earlier case would carry
            // over.
            RecorderManager.setLowEndGpu(false);
            ShadowGpu.name = (String) c[0];
            // The host's camera device, with a preview over 640 or not.
            final Camera device = Camera.open(0);
            device.getParameters().setPreviewSize((Boolean) c[1] ? 1280 : 640, 480);
            device.release();
            // The preview size is known from the camera opened before: the GPU is checked on the next surface.
            final PreviewHost host = new PreviewHost(CameraInfo.CAMERA_FACING_BACK, 90);
            host.create();
            // The first surface opens the camera and records its size; destroying and creating
            // again runs the GPU check with that size known.
            host.destroy();
            host.create();
            assertEquals(Arrays.toString(c), c[2], RecorderManager.isLowEndGpu());
        }
    }

    @Test
    public void surfaceDestroyedReleasesCameraTextureAndNativeSide() {
        final PreviewHost host = started(CameraInfo.CAMERA_FACING_BACK, 90);
        final OSDBuilderTest.TextOSD osd = new OSDBuilderTest.TextOSD(host.activity);
        host.camera.setOSDBuilder(osd);
        host.idleFor(200);
        final ShadowCamera device = shadowOf(host.camera.cameraDevice);
        host.destroy();

        // After destroy, the device is stopped and released, the renderer's texture and native
        // side are freed, and the renderer is inactive.
        assertFalse(device.isPreviewing());
        assertTrue(device.isReleased());
        assertNull(host.camera.renderer.getSurfaceTexture());
        assertTrue(host.nativeSide().released);
        assertFalse(host.camera.rendererActive);
        // The OSD is cleaned up once and its view removed, leaving only the GL host.
        assertEquals(1, osd.cleanUps);
        assertEquals(1, host.container.getChildCount());
        host.idleFor(1000);
        // No refresh runs after teardown: the count stays at the one from before destroy.
        assertEquals(1, osd.refreshes);
    }
}

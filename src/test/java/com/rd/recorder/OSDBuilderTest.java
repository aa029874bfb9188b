/*
 * Checks OSDBuilder under Robolectric through TextOSD, a text-view subclass that counts its
 * refresh and clean-up hooks. The tests cover how the view is laid out by gravity or by a ratio
 * rect, how refreshOSD scales the view to a frame's density into a reused bitmap and moves the
 * frame rect, how RecorderCamera hands that bitmap to the renderer, and how post and postDelayed
 * time tasks on the main looper's fake clock.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera.CameraInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OSDBuilderTest {

    /** An app's OSD: a text view. */
    static class TextOSD extends OSDBuilder {
        /**
         * Counters read by this test and by RecorderCameraTest to see how often the builder calls
         * its hooks.
         */
        int refreshes, cleanUps;

        TextOSD(Context context) {
            super(context);
        }

        @Override
        protected View getOSDView(Context context) {
            final TextView view = new TextView(context);
            view.setText("OSD");
            return view;
        }

        @Override
        protected void onRefreshOSDView(View view) {
            refreshes++;
        }

        @Override
        protected void cleanUp() {
            cleanUps++;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per method, so each test starts with fresh counters and the
     * default gravity and rect.
     */
    private final TextOSD osd = new TextOSD(context);

    private static FrameLayout.LayoutParams params(View view) {
        return (FrameLayout.LayoutParams) view.getLayoutParams();
    }

    private static void idleFor(long millis) {
        // Advances the paused main looper's clock so delayed posts due within that time run,
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void placesViewByGravityOrRatioRect() {
        final PreviewHost host = new PreviewHost(CameraInfo.CAMERA_FACING_BACK, 90);
        host.camera.setOSDBuilder(osd);
        // Index 1 because RecorderCamera's constructor added the GL host at index 0.
        final View view = host.container.getChildAt(1);
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, params(view).gravity);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params(view).width);

        // The ratio rect, set last, decides.
        osd.setOSDGravity(Gravity.RIGHT);
        osd.setOSDRect(new RectF(0.25f, 0.5f, 1f, 0.75f));
        // A new orientation hides the view until onUpdate lays it out again.
        osd.onOriChange(view);
        assertEquals(View.GONE, view.getVisibility());
        osd.onUpdate(view, true);
        final int width = host.container.getWidth(), height = host.container.getHeight();
        // With a 0.25 to 1 ratio across and 0.5 to 0.75 down, a 1080-wide container would give
        // width 810 and left margin 270.
        assertEquals(width - width / 4, params(view).width);
        assertEquals((int) (height * 0.75f) - height / 2, params(view).height);
        assertEquals(width / 4, params(view).leftMargin);
        assertEquals(View.VISIBLE, view.getVisibility());

        // Gravity set after the rect takes over again, going back to wrap-content sizing.
        osd.setOSDGravity(Gravity.TOP);
        osd.onUpdate(view, true);
        assertEquals(Gravity.TOP, params(view).gravity);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params(view).width);

        osd.removeOSDView(view, host.container);
        assertNull(view.getParent());
    }

    @Test
    public void addViewCapsRatiosAndTakesParentOffset() {
        final FrameLayout parent = new FrameLayout(context);
        // A 1200x720 parent offset by (-60, -20).
        parent.layout(-60, -20, 1140, 700);
        osd.setOSDRect(new RectF(0.25f, 0.75f, 2f, 1f));
        final FrameLayout.LayoutParams params = params(osd.addView(parent, true, true));
        // 1080x680 inside the offsets; the right ratio is capped at 1.
        assertEquals(810, params.width);
        assertEquals(170, params.height);
        // Margins add the parent's offset: left 60 + 0.25 × 1080 = 330, top 20 + 0.75 × 680 = 530.
        assertEquals(60 + 270, params.leftMargin);
        assertEquals(20 + 510, params.topMargin);
        assertEquals(60, params.rightMargin);
        assertEquals(20, params.bottomMargin);
        // A last argument of false leaves the new view invisible.
        assertEquals(View.INVISIBLE, osd.addView(parent, true, false).getVisibility());
    }

    @Test
    public void rendersOSDIntoBitmapForRenderer() {
        final PreviewHost host = new PreviewHost(CameraInfo.CAMERA_FACING_BACK, 90);
        // Only created: the camera opens at its default 640x480, and no frames are needed for the
        // OSD loop to reach the renderer.
        host.create();
        host.camera.setOSDBuilder(osd);
        // 200 ms lets osdTask run once through the builder's post.
        host.idleFor(200);
        final ShadowGL2Renderer nativeSide = host.nativeSide();
        final Bitmap bitmap = nativeSide.osdBitmap;
        assertNotNull(bitmap);
        assertEquals(640, nativeSide.osdWidth);
        assertEquals(480, nativeSide.osdHeight);
        assertEquals(0, host.camera.osdRect.left);
        // Default bottom gravity moves the rect down and keeps its left edge.
        assertTrue(host.camera.osdRect.top > 0);

        // Refreshed again and again into the same cache, freed when the renderer is released.
        host.idleFor(200);
        // A second 200 ms gives a second refresh, drawn into the same bitmap.
        assertEquals(2, osd.refreshes);
        assertSame(bitmap, nativeSide.osdBitmap);
        host.destroy();
        // Destroying the surface ends with the cached bitmap recycled.
        assertTrue(bitmap.isRecycled());
    }

    @Test
    public void refreshOSDScalesToFrameDpiAndPlaces() {
        final View view = new View(context);
        view.layout(0, 0, 100, 50);
        // With the second argument false, no bitmap is made and null is returned.
        assertNull(osd.refreshOSD(view, false, new Rect(0, 0, 1280, 720)));

        // 1280x720 is drawn at 320 dpi from the screen's 160: 200x100, each raised to the next multiple of 4.
        Rect rect = new Rect(0, 0, 1280, 720);
        final Bitmap bitmap = osd.refreshOSD(view, true, rect);
        assertEquals(204, bitmap.getWidth());
        assertEquals(104, bitmap.getHeight());
        // Bottom gravity shifts the 1280x720 rect down by 1170 without resizing it.
        assertEquals(new Rect(0, 1170, 1280, 1890), rect);
        // A rotated frame with the same density and view size reuses the cached bitmap.
        assertSame(bitmap, osd.refreshOSD(view, true, new Rect(0, 0, 720, 1280)));

        osd.setOSDGravity(Gravity.RIGHT | Gravity.TOP);
        rect = new Rect(0, 0, 1280, 720);
        osd.refreshOSD(view, true, rect);
        assertEquals(new Rect(510, 0, 1790, 720), rect);
        osd.setOSDGravity(Gravity.CENTER);
        rect = new Rect(0, 0, 1280, 720);
        osd.refreshOSD(view, true, rect);
        assertEquals(new Rect(260, 590, 1540, 1310), rect);
        osd.setOSDRect(new RectF(0.5f, 0.25f, 1f, 1f));
        rect = new Rect(0, 0, 1280, 720);
        osd.refreshOSD(view, true, rect);
        // With a ratio rect, the rect shrinks to the bitmap's 204x104 at a position within the
        // frame.
        assertEquals(new Rect(360, 320, 564, 424), rect);

        // 480 dpi for 1080x1920; a new size re-makes the cache.
        final Bitmap large = osd.refreshOSD(view, true, new Rect(0, 0, 1080, 1920));
        assertEquals(304, large.getWidth());
        assertEquals(152, large.getHeight());
        // A new bitmap size recycles the old cache: 100x50 at three times scale is 300x150, raised
        // to 304x152.
        assertTrue(bitmap.isRecycled());
        assertEquals(76, osd.refreshOSD(view, true, new Rect(0, 0, 640, 480)).getHeight());
        // Other sizes take the screen's dpi: equal, so the size stays as it is.
        assertEquals(100, osd.refreshOSD(view, true, new Rect(0, 0, 800, 600)).getWidth());
    }

    /**
     * post drops any earlier pending post and runs 200 ms after the latest call: posted at 0 and
     * 100, nothing by 299, one run at 300.
     */
    @Test
    public void postRunsAfterLastPostAndPostDelayedAsNamed() {
        final int[] runs = {0};
        final Runnable task = () -> runs[0]++;
        osd.post(task);
        idleFor(100);
        osd.post(task);
        idleFor(199);
        assertEquals(0, runs[0]);
        idleFor(1);
        assertEquals(1, runs[0]);

        // postDelayed runs through the given view and returns true; with a null view it returns
        // false.
        assertTrue(osd.postDelayed(new View(context), task, 50));
        idleFor(50);
        assertEquals(2, runs[0]);
        assertFalse(osd.postDelayed(null, task, 0));
        osd.post(task);
        // removeCallBack cancels a pending post, so nothing runs in the next 500 ms.
        osd.removeCallBack(task);
        idleFor(500);
        assertEquals(2, runs[0]);
    }
}

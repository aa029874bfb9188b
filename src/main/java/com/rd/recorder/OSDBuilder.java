/*
 * Places an OSD view supplied by a subclass inside a FrameLayout and renders it into a reusable
 * bitmap sized for a video frame. Placement uses either a gravity or a rectangle of fractions of
 * the parent's inner size, and setOSDGravity and setOSDRect switch between the two. addView and
 * onUpdate turn that choice into layout params, while refreshOSD redraws the view into
 * cachedBitmap and rewrites the given frame rectangle with its position. Timed work goes through a
 * main-looper Handler, and removeCallbacks cancels it, removes the view and recycles the cached
 * bitmap.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * osd 请求方法
 */
public abstract class OSDBuilder {



    public OSDBuilder(Context context) {
        this.context = context;

        handler = new Handler(Looper.getMainLooper());
    }

    public void setOSDGravity(int gravity) {
        this.gravity = gravity;
        // Gravity mode ignores any ratio rectangle set earlier.
        useRatioRect = false;
    }


    private int gravity = Gravity.LEFT | Gravity.BOTTOM;
    private float leftRatio = 0.1f, topRatio = 0.9f, rightRatio = 1f, bottomRatio = 1f;
    private boolean useRatioRect = false;

    public void setOSDRect(RectF rectf) {
        // Each edge is a fraction of the parent's inner size, capped at 1; values are not clamped
        // from below.
        leftRatio = Math.min(1.0f, rectf.left);
        topRatio = Math.min(1.0f, rectf.top);
        rightRatio = Math.min(1.0f, rectf.right);
        bottomRatio = Math.min(1.0f, rectf.bottom);
        useRatioRect = true;
    }

    protected abstract View getOSDView(Context context);

    protected abstract void onRefreshOSDView(View view);

    protected abstract void cleanUp();

    public void post(Runnable runnable) {
        removeCallBack(runnable);
        // Any earlier posting of the same runnable is cancelled, so repeated calls within 200 ms
        // run it once.
        handler.postDelayed(runnable, 200);
    }

    public void removeCallBack(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    /**
     * Returns false and posts nothing when the view is null; otherwise returns the result of
     * postDelayed.
     */
    public boolean postDelayed(View v, Runnable runnable, long time) {
        if (v != null) {
            handler.removeCallbacks(runnable);

            return handler.postDelayed(runnable, time);
        }
        return false;

    }

    public void removeCallbacks(View v, FrameLayout frameLayout, Runnable runnable) {
        handler.removeCallbacks(runnable);

        removeOSDView(v, frameLayout);
        //移除osd 的时候 清空缓存数据
        if (cachedBitmap != null) {
            if (!cachedBitmap.isRecycled()) {
                cachedBitmap.recycle();
            }
            // Clearing the field makes refreshOSD create a fresh bitmap next time.
            cachedBitmap = null;
        }
    }

    private Context context;
    private Handler handler;

    public Context getContext() {

        return context;
    }

    private FrameLayout.LayoutParams layoutParams;
    private int leftOffset, topOffset;

    public View addView(FrameLayout parent, boolean isScale, boolean visible) {
        final View v = getOSDView(getContext());

        if (v == null) return null;
        // The parent's absolute left and top are treated as equal margins on both sides: a parent
        // 1200 wide at left -60 gives leftOffset 60 and an inner width of 1080.
        leftOffset = Math.abs(parent.getLeft());
        topOffset = Math.abs(parent.getTop());

        final int width = parent.getWidth() - leftOffset * 2;
        final int height = parent.getHeight() - topOffset * 2;

        // With leftRatio 0.1 and rightRatio 1 on that 1080 width, left is 108 and right is 1080,
        // so a ratio-mode view is 972 wide with leftMargin 60 + 108 = 168.
        int left = (int) (width * leftRatio);
        int top = (int) (height * topRatio);
        int right = (int) (width * rightRatio);
        int bottom = (int) (height * bottomRatio);
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!useRatioRect) {

            layoutParams.gravity = gravity;

        } else {


            // Ratio mode replaces the wrap-content params with a fixed size, and no gravity is set
            // in this mode.
            layoutParams = new FrameLayout.LayoutParams(right - left, bottom - top);

        }

        if (isScale) {
            layoutParams.leftMargin = leftOffset + (useRatioRect ? left : 0);
            layoutParams.rightMargin = leftOffset;
            layoutParams.topMargin = topOffset + (useRatioRect ? top : 0);
            layoutParams.bottomMargin = topOffset;
        } else {
            layoutParams.leftMargin = leftOffset + (useRatioRect ? left : 0);
            layoutParams.rightMargin = leftOffset;
            layoutParams.topMargin = topOffset + (useRatioRect ? top : 0);
            layoutParams.bottomMargin = topOffset;

        }

        parent.addView(v, layoutParams);


        // A hidden view is INVISIBLE rather than GONE, so it keeps its layout space.
        v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        return v;

    }

    public void onOriChange(View v) {

        if (v != null) {

            // GONE hides the view until onUpdate makes it visible again.
            v.setVisibility(View.GONE);
        }
    }

    public void onUpdate(View v, boolean scale) {


        if (v != null) {

            // The parent is read from the view itself, so the view must already be attached to a
            // FrameLayout.
            final FrameLayout parent = (FrameLayout) v.getParent();


            int leftOffset = Math.abs(parent.getLeft());
            int topOffset = Math.abs(parent.getTop());
            final int width = parent.getWidth() - leftOffset * 2;
            final int height = parent.getHeight() - topOffset * 2;

            int left = (int) (width * leftRatio);
            int top = (int) (height * topRatio);
            int right = (int) (width * rightRatio);
            int bottom = (int) (height * bottomRatio);

            FrameLayout.LayoutParams layoutParams;
            // Same placement rules as addView, but only the left and top margins are set, and from
            // the parent's current size.
            if (!useRatioRect) {
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = gravity;


            } else {
                layoutParams = new FrameLayout.LayoutParams(right - left, bottom - top);

            }

            if (scale) {
                layoutParams.leftMargin = leftOffset + (useRatioRect ? left : 0);
                layoutParams.topMargin = topOffset + (useRatioRect ? top : 0);

            } else {
                layoutParams.leftMargin = leftOffset + (useRatioRect ? left : 0);
                layoutParams.topMargin = topOffset + (useRatioRect ? top : 0);


            }

            v.setLayoutParams(layoutParams);

            if (v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    public void removeOSDView(View view, FrameLayout parent) {
        try {

            // The view, hidden or not, is removed only while the parent is visible.
            if (view != null && parent.getVisibility() == View.VISIBLE) {
                parent.removeView(view);
            }
        } catch (Exception e) {

            e.printStackTrace();

        }
    }


    private Bitmap cachedBitmap;


    public Bitmap refreshOSD(View v, boolean scale, Rect frameRect) {
        onRefreshOSDView(v);

        // measure(0, 0) passes UNSPECIFIED specs, while the checks below use getWidth and
        // getHeight, the view's laid-out size.
        v.measure(0, 0);

        // Returns null unless the view has a positive laid-out size and scale is true.
        if (v.getWidth() > 0 && v.getHeight() > 0 && scale) {
            // Example: a view 300 wide on a 320 dpi screen and a 1080x1920 frame give targetDpi
            // 480 and a scaled width of 452.
            final int targetDpi = getScaleDpi(frameRect.width(), frameRect.height());

            final int scaleWidth = scaleSize(v.getWidth(), targetDpi);
            final int scaleHeight = scaleSize(v.getHeight(), targetDpi);


            // The bitmap is reused between calls and replaced only when the scaled size changes.
            if (cachedBitmap == null) {
                cachedBitmap = Bitmap.createBitmap(scaleWidth, scaleHeight,
                        Bitmap.Config.ARGB_8888);


            } else {



                /*若大小改变了，则重新创建位图*/
                if (scaleWidth != cachedBitmap.getWidth() || scaleHeight != cachedBitmap.getHeight()) {

                    cachedBitmap.recycle();


                    cachedBitmap = Bitmap.createBitmap(scaleWidth, scaleHeight,
                            Bitmap.Config.ARGB_8888);


                }
            }

            // frameRect is overwritten with the bitmap's placement in the frame.
            adjustRect(frameRect, scaleWidth, scaleHeight, v);


            Canvas canvas = new Canvas(cachedBitmap);
            // The canvas scale is targetDpi over the bitmap's density; for example, 480 over 320
            // gives 1.5, enlarging the view's drawing to the bigger bitmap.
            float canvasScale = (float) targetDpi / cachedBitmap.getDensity();
            canvas.scale(canvasScale, canvasScale);

            // Clearing is needed because a reused bitmap still holds the previous drawing.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            v.draw(canvas);

            return cachedBitmap;
        }

        return null;
    }

    private void adjustRect(Rect frameRect, int scaleWidth, int scaleHeight, View v) {

        int left = 0, top = 0;

        final int h = frameRect.height(), w = frameRect.width();
        if (!useRatioRect) {

            // Gravity.LEFT and Gravity.RIGHT include the CENTER_HORIZONTAL bit, and TOP and BOTTOM
            // include CENTER_VERTICAL, so a centered value set here is overwritten by the later
            // edge checks.
            if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
                //水平居中

                int p = (h - scaleWidth) / 2;
                // In gravity mode, the horizontal position comes from the frame's height and the
                // vertical from its width. Centering rounds to an even value above p: with h 1080
                // and scaleWidth 300, p is 390 and left becomes 392.
                left = p;
                left += 2 - (p % 2);
            }

            if ((gravity & Gravity.LEFT) == Gravity.LEFT) {

                left = 0;
            }

            if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {

                // Right alignment keeps a 4-pixel gap and moves down to an even value: h 1080 and
                // scaleWidth 300 give p 776 and left 774.
                int p = h - scaleWidth - 4;
                left = p;
                left -= 2 - (p % 2);
            }


            if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
                //垂直居中

                int p = (w - scaleHeight) / 2;
                top = p;
                top += 2 - (p % 2);
            }

            if ((gravity & Gravity.TOP) == Gravity.TOP) {

                top = 0;
            }

            if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {

                // Bottom alignment works the same way from the frame width: w 1920 and scaleHeight
                // 100 give p 1816 and top 1814.
                int p = w - scaleHeight - 4;
                top = p;

                top -= 2 - (p % 2);
            }


            frameRect.offsetTo(left, top);
        } else {
            // Ratio mode takes left from the frame height and top from the frame width, then sizes
            // the rectangle to the bitmap.
            left = (int) (h * leftRatio);
            top = (int) (w * topRatio);
            frameRect.set(left, top, left + scaleWidth, top + scaleHeight);
        }
    }

    private int getScaleDpi(int width, int height) {

        // Known frame sizes in either orientation map to fixed densities: 1080x1920 to 480,
        // 720x1280 to 320 and 480x640 to 240; any other size uses the screen density.
        if ((width == 1080 && height == 1920 || (width == 1920 && height == 1080))) {
            return 480;
        } else if ((width == 720 && height == 1280) || (width == 1280 && height == 720)) {
            return 320;
        }
        if ((width == 480 && height == 640) || (width == 640 && height == 480)) {
            return 240;
        }

        return context.getResources().getDisplayMetrics().densityDpi;
    }


    /**
     * 调整大小。
     */
    private int scaleSize(int size, int targetDpi) {
        final int screenDpi = context.getResources().getDisplayMetrics().densityDpi;
        final int rounded;
        // With a zero density or equal densities, the size is returned unchanged.
        if (screenDpi != 0 && targetDpi != 0) {
            if (screenDpi != targetDpi) {
                // Adds half the screen dpi so the division rounds to nearest, then pads up to the
                // next multiple of 4, always adding from 1 to 4: 300 at 480 over 320 gives 450,
                // which is padded by 2 to 452.
                int numerator = size * targetDpi + (screenDpi >> 1);
                rounded = numerator / screenDpi;
                int padding = 4 - (rounded % 4);
                return rounded + padding;
            }


        }
        return size;
    }


}

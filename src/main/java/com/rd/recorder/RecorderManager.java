/*
 * Holds process-wide recorder settings in static fields with plain getters and setters, so every
 * RecorderCamera in the process sees the same values and a value stays set until changed; the
 * tests reset them before each case.
 */
package com.rd.recorder;

/**
 * The recorder's settings.
 */
public class RecorderManager {

    /**
     * Whether the renderer checks for an old Mali GPU when its surface is created.
     */
    public static boolean checkGpuEnabled = true;

    private static boolean beautifyEnabled = false;
    private static int beautifyLevel = 0;
    private static IFrameRenderer frameRenderer;
    /**
     * Starts false; the tests expect it to become true for older Mali GPU names with a preview
     * wider than 640.
     */
    private static boolean lowEndGpu = false;

    public static boolean isBeautifyEnabled() {
        return beautifyEnabled;
    }

    public static void setBeautifyEnabled(boolean enabled) {
        beautifyEnabled = enabled;
    }

    public static int getBeautifyLevel() {
        return beautifyLevel;
    }

    public static void setBeautifyLevel(int level) {
        beautifyLevel = level;
    }

    public static IFrameRenderer getFrameRenderer() {
        return frameRenderer;
    }

    public static void setFrameRenderer(IFrameRenderer renderer) {
        frameRenderer = renderer;
    }

    public static boolean isLowEndGpu() {
        return lowEndGpu;
    }

    public static void setLowEndGpu(boolean lowEnd) {
        lowEndGpu = lowEnd;
    }
}

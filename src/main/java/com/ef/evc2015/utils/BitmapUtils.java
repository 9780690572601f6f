package com.ef.evc2015.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {

    private static final float DEFAULT_SCALE = 0.25f;
    private static final float DEFAULT_RADIUS = 12f;

    public static Bitmap blurImage(Context context, Bitmap image) {
        return blurImage(context, image, DEFAULT_SCALE, DEFAULT_RADIUS);
    }

    /**
     * Returns a blurred copy of image: scaled by scale, then box-blurred with the given radius
     * (in pixels of the scaled copy) across and down. The source bitmap is left unchanged.
     */
    public static Bitmap blurImage(Context context, Bitmap image, float scale, float radius) {
        int width = Math.max(1, Math.round(image.getWidth() * scale));
        int height = Math.max(1, Math.round(image.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        int r = Math.max(1, Math.round(radius));
        int[] transposed = new int[pixels.length];
        // each pass blurs the rows and writes them as columns: two passes blur both directions
        blurRowsTransposed(pixels, transposed, width, height, r);
        blurRowsTransposed(transposed, pixels, height, width, r);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    private static void blurRowsTransposed(int[] src, int[] dst, int width, int height, int r) {
        int window = 2 * r + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, red = 0, green = 0, blue = 0;
            // window around x = 0, edges repeat the border pixel
            for (int i = -r; i <= r; i++) {
                int p = src[row + clamp(i, width)];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                dst[x * height + y] = ((a / window) << 24) | ((red / window) << 16)
                        | ((green / window) << 8) | (blue / window);
                int out = src[row + clamp(x - r, width)];
                int in = src[row + clamp(x + r + 1, width)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                blue += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int size) {
        return i < 0 ? 0 : (i >= size ? size - 1 : i);
    }
}

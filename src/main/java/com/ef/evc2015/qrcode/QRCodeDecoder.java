/*
 * Decodes a QR code from an image file or Bitmap and returns its text, or null when nothing is
 * found. Files are first decoded at reduced size. The pixels are then read with ZXing's
 * HybridBinarizer, and if that throws, the same luminance source is retried with
 * GlobalHistogramBinarizer. Both tries share one static hint map that limits decoding to QR codes,
 * asks for a harder search and reads text as UTF-8.
 */
package com.ef.evc2015.qrcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class QRCodeDecoder {

    /**
     * One static, public, mutable map passed to every decode call, so a change to it affects all
     * callers.
     */
    public static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        final List<BarcodeFormat> decodeFormats = new ArrayList<>();
        decodeFormats.add(BarcodeFormat.QR_CODE);
        HINTS.put(DecodeHintType.TRY_HARDER, BarcodeFormat.QR_CODE);
        HINTS.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        HINTS.put(DecodeHintType.CHARACTER_SET, "utf-8");
    }

    public static String syncDecodeQRCode(String path) {
        return syncDecodeQRCode(loadSampledBitmap(path));
    }

    /**
     * A null bitmap makes getWidth throw; source is still null then, so the method returns null
     * without the second try.
     */
    public static String syncDecodeQRCode(Bitmap bitmap) {
        RGBLuminanceSource source = null;
        //先使用HybridBinarizer
        try {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            return new MultiFormatReader().decode(binaryBitmap, HINTS).getText();
        } catch (Exception e) {
            e.printStackTrace();
            // A non-null source means the pixels were read and only decoding failed, which is the
            // case worth retrying with the other binarizer.
            if (source == null) {
                return null;
            }
            //再使用GlobalHistogramBinarizer
            try {
                BinaryBitmap binaryBitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));
                return new MultiFormatReader().decode(binaryBitmap, HINTS).getText();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Downsamples so the shorter side stays near or above 800 px; for 4000x3000, 3000/800=3 and
     * 4000/800=5, so the sample size is min(3,5)=3. An image under 800 px on either side gives 0,
     * which becomes 1 (full size).
     */
    private static Bitmap loadSampledBitmap(String path) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);

            int sampleSizeH = opts.outHeight / 800;
            int sampleSizeW = opts.outWidth / 800;

            int sampleSize = (sampleSizeH < sampleSizeW ? sampleSizeH : sampleSizeW);

            opts.inSampleSize = sampleSize > 0 ? sampleSize : 1;
            opts.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, opts);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Private so the class is only used through its static methods.
     */
    private QRCodeDecoder() {

    }
}

/*
 * Camera QR scanner view built on QRCodeView that sizes a square scan box from the screen and
 * decodes each preview frame with a reusable ZXing reader. The constructor sets the box geometry
 * first, then builds the reader with QR-only, try-harder, UTF-8 hints. processData crops each YUV
 * frame to the scan box when one is reported and resets the reader after every frame. It returns
 * the decoded text, or null.
 */
package com.ef.evc2015.qrcode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ZXingViewEx extends QRCodeView {

    private MultiFormatReader reader;

    public ZXingViewEx(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZXingViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initScanBox();
        initDecoder();
    }

    private void initScanBox() {
        // The cast requires the view to be inflated with an Activity context; any other context
        // throws ClassCastException here.
        Activity activity = (Activity) getContext();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Uses the shorter screen side; on 1080x1920 this is 1080, and the compound multiply
        // truncates to 756.
        int width = metrics.widthPixels > metrics.heightPixels ? metrics.heightPixels : metrics.widthPixels;
        width *= 0.7;

        mScanBoxView.setRectWidth(width);
        mScanBoxView.setRectHeight(width);

        mScanBoxView.setIsBarcode(false);

        // Centers the box vertically: (1920 - 756) * 0.5 = 582 px from the top.
        int offset = (int) ((metrics.heightPixels - width) * 0.5);
        mScanBoxView.setTopOffset(offset);
    }

    private void initDecoder() {
        List<BarcodeFormat> decodeFormats;
        decodeFormats = new ArrayList<>();
        decodeFormats.add(BarcodeFormat.QR_CODE);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, BarcodeFormat.QR_CODE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");

        mScanBoxView.setOnlyDecodeScanBoxArea(true);

        reader = new MultiFormatReader();
        reader.setHints(hints);
    }

    @Override
    public String processData(byte[] data, int width, int height, boolean isRetry) {
        Result result = null;
        try {
            PlanarYUVLuminanceSource source;

            // A null rect means no crop area is reported, and the whole frame is decoded instead.
            Rect rect = mScanBoxView.getScanBoxAreaRect(height);
            if (rect != null) {
                source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                        rect.width(), rect.height(), false);
            } else {
                source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                        width, height, false);
            }
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether decoding succeeded or failed, so state kept by decodeWithState never
            // carries into the next frame.
            reader.reset();
        }
        return result == null ? null : result.getText();
    }
}

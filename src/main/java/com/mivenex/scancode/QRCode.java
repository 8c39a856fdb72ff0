package com.mivenex.scancode;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * QR code bitmaps (zxing core does the encoding).
 */
public class QRCode {

    /**
     * @param content   text to encode; empty gives null
     * @param width     bitmap width in px
     * @param height    bitmap height in px
     * @param charset   character set, e.g. "UTF-8" (empty: zxing default)
     * @param level     error correction "L", "M", "Q" or "H" (empty: zxing default)
     * @param margin    quiet zone in modules (empty: zxing default)
     * @param colorBlack colour of dark modules
     * @param colorWhite colour of light modules
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String charset,
                                            String level, String margin, int colorBlack, int colorWhite) {
        if (content == null || content.isEmpty() || width <= 0 || height <= 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new HashMap<>();
        if (charset != null && !charset.isEmpty()) {
            hints.put(EncodeHintType.CHARACTER_SET, charset);
        }
        if (level != null && !level.isEmpty()) {
            hints.put(EncodeHintType.ERROR_CORRECTION, level);
        }
        if (margin != null && !margin.isEmpty()) {
            hints.put(EncodeHintType.MARGIN, margin);
        }
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? colorBlack : colorWhite;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * As above, with a logo drawn in the middle at logoPercent (0..1) of the code's width.
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String charset,
                                            String level, String margin, int colorBlack, int colorWhite,
                                            Bitmap logo, float logoPercent) {
        Bitmap qr = createQRCodeBitmap(content, width, height, charset, level, margin, colorBlack, colorWhite);
        if (qr == null || logo == null || logoPercent <= 0 || logoPercent >= 1) {
            return qr;
        }
        int lw = (int) (width * logoPercent);
        int lh = logo.getWidth() > 0 ? lw * logo.getHeight() / logo.getWidth() : lw;
        Bitmap scaled = Bitmap.createScaledBitmap(logo, lw, lh, true);
        Canvas canvas = new Canvas(qr);
        canvas.drawBitmap(scaled, (width - lw) / 2f, (height - lh) / 2f, null);
        return qr;
    }
}

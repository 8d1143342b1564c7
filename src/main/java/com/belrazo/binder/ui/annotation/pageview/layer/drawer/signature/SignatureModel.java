/*
 * Saves signature bitmaps as PNG files and hands out copies of them, and can also render text into
 * a bitmap. The constructor fixes one target path, built from the prefix, the current user id when
 * it is non-empty, and a timestamp. saveSignatureImage writes the bitmap to a timestamped path,
 * recycles the bitmap, then copies that file onto the target path. getCloneSignatureFile copies
 * the target to a new random path, so it only yields content after a save. File errors are logged,
 * never thrown.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class SignatureModel {
    private static final String TAG = "SignatureModel";

    private String signatureImageFile;
    private String filePrefix;

    /**
     * For prefix "p", user "u", time 1000 and isInitial true, the path is "p_u_1000_initials.png".
     * With no user id and isInitial false, it is "p_1000_sign.png".
     */
    public SignatureModel(String filePrefix, boolean isInitial) {
        this.filePrefix = filePrefix;
        StringBuffer sb = new StringBuffer();
        sb.append(filePrefix).append("_");
        if (!TextUtils.isEmpty(SdkFactory.getBinderSdk().getUserId())) {
            sb.append(SdkFactory.getBinderSdk().getUserId()).append("_");
        }
        sb.append(System.currentTimeMillis()).append(isInitial ? "_initials.png" : "_sign.png");
        signatureImageFile = sb.toString();
        Log.i(TAG, "SignatureModel: mSignatureImgFile={}", signatureImageFile);
    }

    public static Bitmap createTextImage(String text, Typeface typeface) {
        // 生成文字Image
        float defaultTextSize = 120f;

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // 画笔
        textPaint.setTextSize(defaultTextSize); // 字体大小
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(typeface);

        // Drawing at y = -ascent puts the top of the tallest glyph at row 0, and adding descent
        // gives descenders room. Empty text measures 0 wide, and Bitmap.createBitmap rejects a
        // zero width.
        float baseline = -textPaint.ascent(); // ascent() is negative
        // 文字长度
        int width = (int) (textPaint.measureText(text) + 0.5f);
        int height = (int) (baseline + textPaint.descent() + 0.5f);

        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, textPaint);
        return image;
    }

    private void copyToSignatureFile(String imgFileOri) {
        copyFile(imgFileOri, signatureImageFile);
    }

    private void copyFile(String src, String dest) {
        try {
            FileUtilsCompat.copyFile(new File(src), new File(dest));
        } catch (IOException e) {
            Log.e(TAG, "Error when copy file.", e);
        }
    }

    public String getCloneSignatureFile() {
        // The prefix and UUID are joined with no separator. If the copy fails, it is only logged
        // and the path is returned anyway.
        String newImgFile = filePrefix + UUID.randomUUID() + ".png";
        copyFile(signatureImageFile, newImgFile);
        return newImgFile;
    }

    public void saveSignatureImage(Bitmap image) {
        if (image == null) {
            return;
        }
        Log.i(TAG, "saveSignatureImage: ");

        // The bitmap first goes to this timestamped file and is then copied to signatureImageFile.
        String imgFileOri = filePrefix + System.currentTimeMillis() + ".png";
        File file = new File(imgFileOri);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e1) {
            Log.w(TAG, "", e1);
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);

        } catch (IOException e) {
            Log.w(TAG, "", e);
        }
        // Recycling frees the pixels, so callers must not draw or reuse the passed bitmap
        // afterwards.
        if (!image.isRecycled()) {
            image.recycle();
        }

        copyToSignatureFile(imgFileOri);
    }

}

// Stand-in for the Google Maps utility library's IconGenerator (not served here): makeIcon draws
// the text on a plain bubble bitmap.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class IconGenerator {
    public static final int STYLE_GREEN = 5;
    private int rotation;
    private int contentRotation;
    private int padding;
    private int background = Color.WHITE;

    public IconGenerator(Context context) {}

    public void setRotation(int degrees) { rotation = degrees; }
    public void setContentRotation(int degrees) { contentRotation = degrees; }
    /**
     * The text appearance is ignored; text is always black at size 24.
     */
    public void setTextAppearance(int resId) {}
    /**
     * Only the left value is kept, and it pads every side.
     */
    public void setContentPadding(int left, int top, int right, int bottom) { padding = left; }
    public void setStyle(int style) { background = style == STYLE_GREEN ? Color.rgb(0x4c, 0xaf, 0x50) : Color.WHITE; }

    public Bitmap makeIcon(String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(24);
        int width = (int) paint.measureText(text) + 2 * padding + 8;
        int height = 32 + 2 * padding;
        boolean quarterTurn = Math.abs(contentRotation) % 180 == 90;
        Bitmap bitmap = Bitmap.createBitmap(quarterTurn ? height : width, quarterTurn ? width : height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        canvas.rotate(contentRotation + rotation, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f + 8, paint);
        return bitmap;
    }

    /**
     * The anchor is fixed at bottom centre; the real generator moves it with the rotation.
     */
    public float getAnchorU() { return 0.5f; }
    public float getAnchorV() { return 1f; }
}

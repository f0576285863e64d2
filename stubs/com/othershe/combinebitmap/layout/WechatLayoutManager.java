// Stand-in for the CombineBitmap library (com.othershe.combinebitmap): the grid arrangement of up to nine images.
package com.othershe.combinebitmap.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Square grid: 1 image fills one cell, 2-4 images use 2 columns, 5-9 use 3; the rows are centred
 * and a partial row sits on top, centred.
 */
public class WechatLayoutManager {

    public Bitmap combineBitmap(int size, int gap, int gapColor, Bitmap[] bitmaps) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(gapColor);
        int count = bitmaps.length;
        if (count == 0) return result;
        int columns = count == 1 ? 1 : (count <= 4 ? 2 : 3);
        int rows = (count + columns - 1) / columns;
        int cell = (size - gap * (columns + 1)) / columns;
        int top = (size - rows * cell - (rows - 1) * gap) / 2;
        int firstRow = count - (rows - 1) * columns;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        Paint blank = new Paint();
        blank.setColor(Color.LTGRAY);
        for (int i = 0; i < count; i++) {
            int row = i < firstRow ? 0 : 1 + (i - firstRow) / columns;
            int inRow = row == 0 ? firstRow : columns;
            int col = row == 0 ? i : (i - firstRow) % columns;
            int left = (size - inRow * cell - (inRow - 1) * gap) / 2 + col * (cell + gap);
            int y = top + row * (cell + gap);
            Rect dst = new Rect(left, y, left + cell, y + cell);
            Bitmap b = bitmaps[i];
            if (b == null) {
                canvas.drawRect(dst, blank);
                continue;
            }
            // centre crop the source to a square
            int side = Math.min(b.getWidth(), b.getHeight());
            int sx = (b.getWidth() - side) / 2, sy = (b.getHeight() - side) / 2;
            canvas.drawBitmap(b, new Rect(sx, sy, sx + side, sy + side), dst, paint);
        }
        return result;
    }
}

/*
 * A grid tile that keeps a column and row, draws its bitmap at that cell's pixel position, and can
 * overlay two circles and a centred character. The tile's size comes from its bitmap and falls
 * back to 60 by 60 when there is none. Position is set by setPosition or setPositionFrom, moved by
 * offset and wrapped by clampPosition. Only setPosition and swapAndLayout recompute bounds, so
 * moves made by offset or clampPosition show up in bounds only after the next setPosition.
 */
package com.dorratia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class BoardCell {
    /**
     * A column or row of -1 marks the tile as unset: draw does nothing and isUnset returns true. A
     * new tile starts at column 0, row 0.
     */
    private int col;
    private int row;
    private int textOffsetX = 0;
    private int textOffsetY = 0;
    private int cellWidth = 60;
    private int cellHeight = 60;
    private Bitmap bitmap = null;
    /**
     * '=' means no character: draw skips the text while symbol holds this value.
     */
    private char symbol = '=';
    private boolean showCircles = false;

    private Paint circlePaint = null;
    private Paint textPaint = null;

    /**
     * Pixel rectangle of the current cell, with the same 5-pixel downward shift that draw uses.
     */
    Rect bounds = new Rect();

    public BoardCell(Bitmap bmp) {
        bitmap = bmp;
        updateSize();
    }

    public BoardCell(Bitmap bmp, boolean mode) {
        bitmap = bmp;
        showCircles = mode;
        updateSize();

        if (mode) {
            circlePaint = new Paint();
            circlePaint.setColor(Color.BLACK);
            circlePaint.setStrokeWidth(2);

        }

    }

    /**
     * With a null bitmap the 60 by 60 defaults stay in place.
     */
    private void updateSize() {
        if (bitmap != null) {
            cellHeight = bitmap.getHeight();
            cellWidth = bitmap.getWidth();
        }
    }

    /**
     * Exchanges column and row before laying out. For example, column 2 and row 5 with 60-pixel
     * cells become column 5 and row 2, giving bounds (300, 125, 360, 185).
     */
    protected void swapAndLayout() {
        int tmpRow = col;
        col = row;
        row = tmpRow;

        int left = col * cellWidth;
        int top = row * cellHeight + 5;
        bounds.set(left, top, left + cellWidth, top + cellHeight);
    }

    public void setSymbol(char ch) {
        symbol = ch;

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        if (bitmap != null) {
            // Text is 90% of the cell height and is drawn horizontally centred, because the text
            // alignment is CENTER.
            textPaint.setTextSize(cellHeight * 0.9f);
            textOffsetX = cellWidth / 2;
            // Moves the baseline so the glyphs sit in the vertical middle. Ascent is negative, so
            // with height 60, ascent -40 and descent 10 the offset is 30 - (-15) = 45.
            textOffsetY =
                    cellHeight / 2 - (int) ((textPaint.descent() + textPaint.ascent()) / 2);
        }

    }

    public void setBitmap(Bitmap bmp) {
        bitmap = bmp;
        // The bitmap must be non-null here. The text metrics are redone only if setSymbol has
        // already created textPaint.
        cellHeight = bitmap.getHeight();
        cellWidth = bitmap.getWidth();

        if (textPaint != null) {
            textPaint.setTextSize(cellHeight * 0.9f);
            textOffsetX = cellWidth / 2;
            textOffsetY =
                    cellHeight / 2 - (int) ((textPaint.descent() + textPaint.ascent()) / 2);
        }

    }

    protected void draw(Canvas canvas, int patternNum) {
        // An unset tile draws nothing, not even its bitmap.
        if (col == -1 || row == -1) return;

        int left = col * cellWidth;
        int top = row * cellHeight + 5;

        // セルペイント
        canvas.drawBitmap(bitmap, left, top, null);

        // 二重丸ペイント
        if (showCircles && circlePaint != null) {
            int circle1_X = 0;
            int circle1_Y = 0;
            int circle2_X = 0;
            int circle2_Y = 0;

            // The radius is 15% of the cell width, so a 60-pixel cell gives 9.
            int r = (int) (cellWidth * 0.15);

            // Patterns 0 to 3 place the pair in a vertical line on the right, a horizontal line
            // low down, a vertical line on the left, and a horizontal line high up. Any other
            // value leaves both circles at the canvas origin.
            switch (patternNum) {
                case 0:
                    circle1_X = left + (int) (cellWidth * 0.70);
                    circle1_Y = top + (int) (cellHeight * 0.25);
                    circle2_X = left + (int) (cellWidth * 0.70);
                    circle2_Y = top + (int) (cellHeight * 0.75);
                    break;
                case 1:
                    circle1_X = left + (int) (cellWidth * 0.25);
                    circle1_Y = top + (int) (cellHeight * 0.70);
                    circle2_X = left + (int) (cellWidth * 0.75);
                    circle2_Y = top + (int) (cellHeight * 0.70);
                    break;
                case 2:
                    circle1_X = left + (int) (cellWidth * 0.30);
                    circle1_Y = top + (int) (cellHeight * 0.25);
                    circle2_X = left + (int) (cellWidth * 0.30);
                    circle2_Y = top + (int) (cellHeight * 0.75);
                    break;
                case 3:
                    circle1_X = left + (int) (cellWidth * 0.25);
                    circle1_Y = top + (int) (cellHeight * 0.30);
                    circle2_X = left + (int) (cellWidth * 0.75);
                    circle2_Y = top + (int) (cellHeight * 0.30);
                    break;
            }

            canvas.drawCircle(circle1_X, circle1_Y, r, circlePaint);
            canvas.drawCircle(circle2_X, circle2_Y, r, circlePaint);
        }

        // 数字ペイント（センター）
        if (symbol != '=') {
            canvas.drawText(String.valueOf(symbol), left + textOffsetX, top + textOffsetY, textPaint);
        }

    }

    /**
     * pos must hold at least two elements; the column goes into pos[0] and the row into pos[1].
     */
    protected void getPosition(int[] pos) {
        pos[0] = col;
        pos[1] = row;
    }

    protected boolean isAt(int pos_x, int pos_y) {
        return col == pos_x && row == pos_y;
    }

    public char getSymbol() {
        return symbol;
    }

    protected BoardCell setPositionFrom(int[] pos) {
        return setPosition(pos[0], pos[1]);
    }

    protected void offset(int d_col, int d_row) {
        col += d_col;
        row += d_row;
    }

    // 範囲外に出た位置を反対側へ回り込ませる
    protected void clampPosition(int num_col, int num_row) {
        // 水平
        if (col < 0) {
            // The wrap is a single jump, not a modulo. Any negative column becomes the last
            // column, and any column at or past num_col becomes 0, so col = num_col + 3 ends up at
            // 0.
            col = num_col - 1;
        } else if (num_col <= col) {
            col = 0;
        }

        // 垂直
        if (row < 0) {
            row = num_row - 1;
        } else if (num_row <= row) {
            row = 0;
        }
    }

    protected boolean isUnset() {
        return (col == -1 || row == -1);
    }

    /**
     * Returns this, so a call can be chained in the same expression that creates the tile.
     */
    protected BoardCell setPosition(int pos_x, int pos_y) {
        col = pos_x;
        row = pos_y;

        int left = col * cellWidth;
        int top = row * cellHeight + 5;
        bounds.set(left, top, left + cellWidth, top + cellHeight);

        return this;
    }

}

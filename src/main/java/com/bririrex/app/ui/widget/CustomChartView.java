/*
 * Draws a pie chart in the largest centered square of the view, with one slice per PieceInfo. Each
 * slice is sized by its share of the summed values, and the slices run clockwise from startAngle.
 * setPieceInfos computes the total and one paint per piece, and drawPieces reads those paints by
 * index on each draw.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CustomChartView extends View {
    private Paint basePaint;

    private List<PieceInfo> pieces;
    private List<Paint> piecePaints;
    private RectF bounds;
    private int diameter;
    private int startAngle = 0;
    private long total;

    public CustomChartView(Context context) {
        super(context);
        init();
    }

    public CustomChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * At construction the view has no size yet, so diameter is usually 0 here; drawPieces then
     * computes the real bounds on its first draw.
     */
    private void init() {
        pieces = new ArrayList<PieceInfo>();
        piecePaints = new ArrayList<Paint>();
        // base paint
        if (basePaint == null) {
            basePaint = new Paint();
            basePaint.setAntiAlias(true);
            basePaint.setStyle(Paint.Style.FILL);
        }
        diameter = Math.min(getWidth(), getHeight());
        bounds = new RectF((getWidth() - diameter) / 2, (getHeight() - diameter) / 2, (getWidth() - diameter) / 2
                        + diameter, (getHeight() - diameter) / 2 + diameter);
    }

    /**
     * With no pieces or a non-positive total, the whole canvas is filled white instead. Each slice
     * before the last gets its share of 360 truncated to an int, and the last slice takes the
     * remainder so the pie always closes: values 1, 2 and 4 (total 7) give 51, 102 and 207
     * degrees.
     */
    private void drawPieces(Canvas canvas) {
        if (pieces == null || pieces.size() == 0 || total <= 0) {
            canvas.drawColor(Color.WHITE);
            return;
        }
        int currentAngle = startAngle;
        // 计算直径
        if (diameter <= 0) {
            diameter = Math.min(getWidth(), getHeight());
            bounds = new RectF((getWidth() - diameter) / 2, (getHeight() - diameter) / 2, (getWidth() - diameter) / 2
                            + diameter, (getHeight() - diameter) / 2 + diameter);
        }
        // draw pieces
        for (int i = 0; i < pieces.size(); ++i) {
            int pieceAngle;
            // left angle for last piece
            if (i == pieces.size() - 1) {
                pieceAngle = 360 - (currentAngle - startAngle);
            } else { // angle by proportion
                pieceAngle = (int) (pieces.get(i).value/ (double) total * 360);
            }

            Paint paint = piecePaints.get(i);
            canvas.drawArc(bounds, currentAngle, pieceAngle, true, paint);
            currentAngle += pieceAngle;
        }
    }

    /**
     * The pieces are drawn after super.draw, so they sit over the background.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawPieces(canvas);
    }

    /**
     * Keeps the given list itself and builds each paint as a copy of basePaint in the piece's
     * color. A null or empty list leaves total at 0, so the next draw shows only white.
     */
    public void setPieceInfos(List<PieceInfo> pieceInfos) {
        this.pieces = pieceInfos;
        total = 0;
        piecePaints.clear();
        if (this.pieces != null && this.pieces.size() > 0) {
            for (int i = 0; i < this.pieces.size(); ++i) {
                // calculate total
                total += this.pieces.get(i).value;

                // paint
                Paint paint = new Paint(basePaint);
                paint.setColor(this.pieces.get(i).color);
                piecePaints.add(paint);
            }
        }
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
    }

    public static class PieceInfo {
        public long value = 0;
        public int color = 0;
    }
}

/*
 * Stand-in for com.eftimoff:android-patternview's PatternView, which no registry here serves,
 * with only the members that LockActivity calls: a 3 by 3 grid of dots that the user joins with
 * a finger. A finger down on the grid starts a pattern, each dot it reaches is added once, and
 * lifting it ends the pattern. getPatternString joins the cells in order with '&'.
 */
package com.eftimoff.patternview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.eftimoff.patternview.cells.Cell;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks a 3 by 3 grid of dots drawn by touch. ACTION_DOWN inside the centred square grid clears
 * the pattern and calls the start listener. While drawing, each down, move and up point within a
 * third of a square of a dot's centre adds that dot if it is not already in the pattern, and calls
 * the cell-added listener. ACTION_UP then ends drawing and calls the detected listener. The hit
 * test and onDraw share cellSize and the centre formulas. setPattern and setDisplayMode take a
 * mode but never read it, so every pattern is drawn in the path colour.
 */
public class PatternView extends View {

    public enum DisplayMode { Correct, Animate }

    public interface OnPatternStartListener {
        void onPatternStart();
    }

    public interface OnPatternCellAddedListener {
        void onPatternCellAdded();
    }

    public interface OnPatternDetectedListener {
        void onPatternDetected();
    }

    private static final int SIZE = 3;

    private final List<Cell> pattern = new ArrayList<Cell>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawing = false;
    private boolean tactileFeedback = false;
    private int pathColor = Color.BLACK;
    private int dotColor = Color.BLACK;
    private int circleColor = Color.GRAY;
    private OnPatternStartListener onPatternStartListener;
    private OnPatternCellAddedListener onPatternCellAddedListener;
    private OnPatternDetectedListener onPatternDetectedListener;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getColumns() {
        return SIZE;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    public void setPathColor(int color) {
        pathColor = color;
        invalidate();
    }

    public void setDotColor(int color) {
        dotColor = color;
        invalidate();
    }

    public void setCircleColor(int color) {
        circleColor = color;
        invalidate();
    }

    public void setOnPatternStartListener(OnPatternStartListener listener) {
        onPatternStartListener = listener;
    }

    public void setOnPatternCellAddedListener(OnPatternCellAddedListener listener) {
        onPatternCellAddedListener = listener;
    }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) {
        onPatternDetectedListener = listener;
    }

    /**
     * Shows the given cells as the current pattern; both modes draw it in the path colour.
     */
    public void setPattern(DisplayMode mode, List<Cell> cells) {
        pattern.clear();
        pattern.addAll(cells);
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode) {
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        drawing = false;
        invalidate();
    }

    public String getPatternString() {
        StringBuilder builder = new StringBuilder();
        for (Cell cell : pattern) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(cell);
        }
        return builder.toString();
    }

    /** Side of one grid square: the grid is the largest square that fits, centred. */
    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / (float) SIZE;
    }

    private float centerX(int column) {
        return (getWidth() - cellSize() * SIZE) / 2 + (column + 0.5f) * cellSize();
    }

    private float centerY(int row) {
        return (getHeight() - cellSize() * SIZE) / 2 + (row + 0.5f) * cellSize();
    }

    /** The dot within a third of a square of the point, or null. */
    private Cell cellAt(float x, float y) {
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                if (Math.hypot(x - centerX(column), y - centerY(row)) < cellSize() / 3) {
                    return new Cell(row, column);
                }
            }
        }
        return null;
    }

    private void addCellAt(float x, float y) {
        Cell cell = cellAt(x, y);
        if (cell == null) {
            return;
        }
        for (Cell added : pattern) {
            if (added.row == cell.row && added.column == cell.column) {
                return;
            }
        }
        pattern.add(cell);
        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (onPatternCellAddedListener != null) {
            onPatternCellAddedListener.onPatternCellAdded();
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float side = cellSize() * SIZE;
                if (Math.abs(event.getX() - getWidth() / 2f) > side / 2 || Math.abs(event.getY() - getHeight() / 2f) > side / 2) {
                    return false;
                }
                pattern.clear();
                drawing = true;
                if (onPatternStartListener != null) {
                    onPatternStartListener.onPatternStart();
                }
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    addCellAt(event.getX(), event.getY());
                }
                return drawing;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    addCellAt(event.getX(), event.getY());
                    drawing = false;
                    if (onPatternDetectedListener != null) {
                        onPatternDetectedListener.onPatternDetected();
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = cellSize();
        paint.setStyle(Paint.Style.FILL);
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                paint.setColor(circleColor);
                canvas.drawCircle(centerX(column), centerY(row), size / 4, paint);
                paint.setColor(dotColor);
                canvas.drawCircle(centerX(column), centerY(row), size / 12, paint);
            }
        }
        paint.setColor(pathColor);
        paint.setStrokeWidth(size / 16);
        for (int i = 1; i < pattern.size(); i++) {
            Cell from = pattern.get(i - 1);
            Cell to = pattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), paint);
        }
    }
}

/*
 * Stand-in for com.eftimoff:android-patternview's Cell, which no registry here serves: one dot of
 * the pattern grid, by row and column.
 */
package com.eftimoff.patternview.cells;

public class Cell {

    public final int row;
    public final int column;

    public Cell(int row, int column) {
        this.row = row;
        this.column = column;
    }

    /**
     * The cell's part of a pattern string, such as "0-2": digits and a dash, safe in a file name.
     */
    @Override
    public String toString() {
        return row + "-" + column;
    }
}

package com.ibm.osg.smfadmin;

/**
 * The row and column of a table cell: the key of a row span in HTMLTable, which looks it up
 * through a new pair, so equal pairs are equal keys.
 */
public final class SpanPair {

    private int row;

    private int column;

    SpanPair(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public boolean equals(Object o) {
        if (!(o instanceof SpanPair))
            return false;
        SpanPair pair = (SpanPair) o;
        return (pair.row == row) && (pair.column == column);
    }

    public int hashCode() {
        return (row * 31) + column;
    }
}

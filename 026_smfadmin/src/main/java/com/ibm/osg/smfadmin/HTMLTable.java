/*
 * Builds the markup of an HTML table as a string. Callers set a heading row, data rows, columns
 * without wrapping, and per-cell row spans, then call construct(), which reads all of that state
 * in one pass. When the border is nonzero, every data cell gets a headers attribute naming the
 * heading ids (the table name plus a column index). Cells in rows under a spanning cell also name
 * the row id of that spanning cell.
 */
package com.ibm.osg.smfadmin;

import java.util.Hashtable;
import java.util.Vector;

public final class HTMLTable {

    private boolean alignCenter = false;

    /**
     * Every constructor ends in the two-argument one, which always overwrites this default.
     */
    private int border = 1;

    /**
     * Stays null when the two-argument constructor is used, and construct() then leaves out the
     * summary attribute.
     */
    private String summary;

    private String name;

    private String[] tableHeading;

    /**
     * Each element is one row as a String[]; rows may differ in length, because construct() walks
     * each array's own length.
     */
    private Vector rows;

    // vector containing indexes of columns who require noWrap
    private Vector noWrapCols;

    /**
     * Maps a SpanPair of row and column to the row count that cell should span; lookups build a
     * new SpanPair each time, so a hit depends on SpanPair equality over those two values.
     */
    private Hashtable rowspan;

    HTMLTable(int border, String summary, String name) {
        this(border, name);
        this.summary = summary;
    }

    HTMLTable(int border, boolean align, String summary, String name) {
        this(border, summary, name);
        this.alignCenter = align;
    }

    HTMLTable(int border, String name) {
        this.border = border;
        this.name = name;
        rows = new Vector();
        noWrapCols = new Vector();
        rowspan = new Hashtable(1, 1);

    }

    // set headers
    public void createHeading(String[] strings) {
        // Heading i gets the id name+i, e.g. "logview2"; data cells point to these ids through
        // their headers attribute.
        tableHeading = strings;
    }

    // append one row
    public void createRow(String[] strings) {
        rows.add(strings);
    }

    // set cell to span multiple rows
    public void setRowSpan(int rowNumber, int number, int column) {
        // Rows and columns are zero-based indexes into the rows vector and the cell array; a
        // second call for the same cell replaces the first count.
        SpanPair pair = new SpanPair(rowNumber, column);
        rowspan.put(pair, new Integer(number));
    }

    // construct the content of the table
    public String construct() {
        StringBuffer buffer = new StringBuffer();
        int i;

        // Example: border 1 with summary "S" gives <TABLE border="1" summary="S">, and with a null
        // summary gives <TABLE border="1">.
        buffer.append((new StringBuffer()).append("<TABLE border=\"").append(border)
                .append(summary != null ? (new StringBuffer()).append("\" summary=\"").append(
                        summary).append("\">").toString() : "\">").toString());

        // Add the headings if they exist.
        if ((tableHeading != null) && (tableHeading.length > 0)) {
            buffer.append("<TR>");
            for (i = 0; i < tableHeading.length; i++) {
                String str = "";
                // A column listed through setNoWrap gets NOWRAP on its heading and on every data
                // cell in that column.
                if (noWrapCols.contains(new Integer(i))) {
                    str = " NOWRAP ";
                }
                buffer.append((new StringBuffer()).append("<TH ").append(str).append("id=\"")
                        .append(name).append(i).append("\">").append(tableHeading[i]).append(
                                "</TH>").toString());
            }
            buffer.append("</TR>");
        }

        // Add the rest of the rows
        String sRowId = "";
        // Span state carries across rows: the column of the last spanning cell, a countdown of
        // cells still under it, and a flag marking that the next such cell is the first after the
        // span was set.
        int spanColumn = -1;
        int spannedRow = 0;
        boolean spanned1st = false;

        for (i = 0; i < rows.size(); i++) {
            String[] cells = (String[]) rows.get(i);
            buffer.append("<TR>");
            for (int j = 0; j < cells.length; j++) {
                String str = "";
                SpanPair pair = new SpanPair(i, j);
                Integer span = (Integer) rowspan.get(pair);
                if (noWrapCols.contains(new Integer(j))) {
                    str = " NOWRAP ";
                }

                // span
                if (span != null) {
                    int number = span.intValue();
                    spannedRow = number;
                    spanColumn = j;
                    spanned1st = true;
                    // The spanning cell gets id "row"+i, which the cells under it add to their
                    // headers.
                    sRowId = (new StringBuffer()).append("row").append(i).toString();

                    // With border 0 no headers or id attributes are written, but rowspan still is.
                    if (border == 0) {
                        buffer
                                .append((new StringBuffer())
                                        .append("<TD")
                                        .append(str)
                                        .append(alignCenter ? " align=\"center\"" : " ").append(
                                                "rowspan=\"").append(number).append("\">").append(
                                                cells[j]).append("</TD>").toString());
                    } else {
                        buffer.append((new StringBuffer()).append("<TD headers=\"").append(name)
                                .append(j).append("\" id=\"").append(sRowId).append("\"").append(
                                        alignCenter ? " align=\"center\"" : " ").append(
                                        "rowspan=\"").append(number).append("\"").append(str)
                                .append(">").append(cells[j]).append("</TD>").toString());
                    }
                } else {
                    if (border == 0) {
                        buffer
                                .append((new StringBuffer())
                                        .append("<TD")
                                        .append(str)
                                        .append(alignCenter ? " align=\"center\"" : " ").append(
                                                ">").append(cells[j]).append("</TD>").toString());
                    } else {
                        // With no span pending, the headers attribute names only the column
                        // heading.
                        if (spannedRow == 0) {
                            buffer.append((new StringBuffer()).append("<TD headers=\"").append(
                                    name).append(j).append("\"").append(
                                    alignCenter ? " align=\"center\"" : " ").append(str).append(">")
                                    .append(cells[j]).append("</TD>").toString());
                        }
                        else {
                            // in rows below a spanning cell, columns from the spanned one on
                            // refer to the next heading
                            int p = j;
                            // spannedRow falls by one for each cell handled here, not for each
                            // row. While it is positive, a column at or past spanColumn points at
                            // heading j+1, except for the first such cell after a span is set,
                            // which keeps j.
                            if (j >= spanColumn)
                            {
                                if (!spanned1st)
                                {
                                    p = j + 1;
                                }
                            }
                            spanned1st = false; // reset
                            buffer.append((new StringBuffer()).append("<TD headers=\"").append(name)
                                    .append(p).append(" ").append(sRowId).append("\"").append(
                                            alignCenter ? " align=\"center\"" : " ").append(str)
                                    .append(">").append(cells[j]).append("</TD>").toString());
                            spannedRow--;
                        }
                    }
                }

            }
            buffer.append("</TR>");
        }
        buffer.append("</TABLE>");

        return buffer.toString();
    }

    // set this column so it doesn't wrap lines
    public void setNoWrap(int noWrap) {
        // Adding the same column twice has no further effect, because construct() only tests
        // membership.
        noWrapCols.add(new Integer(noWrap));
    }
}

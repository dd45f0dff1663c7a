/* Stand-in for the hosting platform: a SAX handler of one worksheet that gets its rows as ParsedRow. */
package kd.bos.impt;

import java.util.Map;

import org.xml.sax.helpers.DefaultHandler;

public abstract class SheetHandler extends DefaultHandler {
    private int rowCount;
    private boolean interrupt;

    /** Takes one row of the sheet, rows in order. */
    public abstract void handleRow(ParsedRow row);

    /** The number of rows the sheet declares (its last row index + 1). */
    public int getRowCount() {
        return rowCount;
    }

    protected void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    /** A row: its 0-based number and its non-empty cell texts by 0-based column. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public String get(int col) {
            return data.get(col);
        }

        public boolean isEmpty() {
            return data.values().stream().allMatch(v -> v == null || v.trim().isEmpty());
        }
    }
}

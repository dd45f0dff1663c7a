/* Stand-in for the hosting platform: what an import did: the rows it read, the bills it handled and failed, the messages by row. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private final Map<Integer, List<String>> logs = new TreeMap<>();
    private int rowIndex;
    private int lastRowIndex;
    private int ticks;
    private int failed;
    private int totalRow;

    /** A message about the row (0-based). */
    public synchronized ImportLogger log(int row, String message) {
        logs.computeIfAbsent(row, r -> new ArrayList<>()).add(message);
        return this;
    }

    public ImportLogger log(int row, Throwable error) {
        return log(row, String.valueOf(error));
    }

    /** Counts one bill as failed. */
    public synchronized ImportLogger fail() {
        failed++;
        return this;
    }

    /** Counts one bill as handled. */
    public synchronized ImportLogger tick() {
        ticks++;
        return this;
    }

    /** Counts rows of the sheet as handled. */
    public synchronized ImportLogger signTotalRow(int rows) {
        totalRow += rows;
        return this;
    }

    /** The row being read. */
    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /** The number of rows the sheet holds. */
    public void setLastRowIndex(int lastRowIndex) {
        this.lastRowIndex = lastRowIndex;
    }

    public int getLastRowIndex() {
        return lastRowIndex;
    }

    public synchronized int getTicks() {
        return ticks;
    }

    public synchronized int getFailed() {
        return failed;
    }

    public synchronized int getTotalRow() {
        return totalRow;
    }

    public synchronized Map<Integer, List<String>> getLogs() {
        return new TreeMap<>(logs);
    }
}

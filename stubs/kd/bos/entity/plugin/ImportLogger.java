/* Stand-in for the platform: an import's log, kept as "row N: text" lines with the counts. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> logs = new ArrayList<>();
    private int failed;
    private int totalRows;

    public ImportLogger log(Integer index, String message) {
        logs.add("row " + index + ": " + message);
        return this;
    }

    public ImportLogger log(Integer index, Throwable throwable) {
        return log(index, throwable.toString());
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public void signTotalRow(int rows) {
        totalRows += rows;
    }

    public List<String> getLogs() {
        return logs;
    }

    public int getFailed() {
        return failed;
    }

    public int getTotalRows() {
        return totalRows;
    }
}

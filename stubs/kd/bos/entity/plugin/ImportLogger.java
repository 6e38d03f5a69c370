/* Stand-in for the platform: an import's log, kept as "row N: text" lines. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> logs = new ArrayList<>();

    public ImportLogger log(Integer index, String message) {
        logs.add("row " + index + ": " + message);
        return this;
    }

    public ImportLogger log(Integer index, Throwable throwable) {
        return log(index, throwable.toString());
    }

    public ImportLogger fail() {
        return this;
    }

    public void signTotalRow(int rows) {
    }

    public List<String> getLogs() {
        return logs;
    }
}

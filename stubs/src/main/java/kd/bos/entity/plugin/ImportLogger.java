/*
 * Stand-in for the platform: the log of a batch import; each message prints as a [log] line
 * against its row, and fail counts a failed row.
 */
package kd.bos.entity.plugin;

import host.Out;

public class ImportLogger {

    private int failed;

    public ImportLogger log(int rowIndex, String message) {
        Out.effect("log", "row " + rowIndex + ": " + message);
        return this;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public int getFailed() {
        return failed;
    }
}

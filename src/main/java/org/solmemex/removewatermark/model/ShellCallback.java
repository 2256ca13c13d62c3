/*
 * Callbacks for a running external process: typed output messages, the exit code, whether it
 * started, and the Process handle.
 */
package org.solmemex.removewatermark.model;

public interface ShellCallback {
    void shellOut(int type, String msg);

    void processComplete(int code);

    void processNotStartedCheck(boolean started);

    void onProcessStarted(Process process);
}

/*
 * Posted by ConnectTask.onEnd when the first post throws; reports the same stored result.
 */
package app.status;

class ConnectTaskRetryRunnable implements Runnable {
    final ConnectTask outer;
    ConnectTaskRetryRunnable(ConnectTask outer) {
        this.outer = outer;
    }
    @Override
    public void run() {
        this.outer.reportResult(this.outer.result);
    }
}

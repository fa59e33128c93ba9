/*
 * Calls reportResult with the finished ConnectTask's stored result when the handler runs it.
 */
package app.status;

class ConnectTaskPostRunnable implements Runnable {
    final ConnectTask outer;
    ConnectTaskPostRunnable(ConnectTask outer) {
        this.outer = outer;
    }
    @Override
    public void run() {
        this.outer.reportResult(this.outer.result);
    }
}

/*
 * Leaves onConnectResult as the only hook a subclass must write: onConnecting and onPreConn return
 * false, and onException ignores its code.
 */
package app.device3;

public abstract class DefaultConnectCallback extends ConnectCallback {
    @Override
    public boolean onConnecting() {
        return false;
    }

    @Override
    public abstract void onConnectResult(boolean z, boolean z2);

    @Override
    public void onException(int errorCode) {
    }

    @Override
    public boolean onPreConn(boolean z, boolean z2) {
        return false;
    }
}

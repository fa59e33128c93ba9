/*
 * Base for connection callbacks: subclasses implement four hooks, and the class carries one
 * integer that setUCode stores and getUCode returns.
 */
package app.device3;

public abstract class ConnectCallback {
    private int uCode;

    public int getUCode() {
        return uCode;
    }

    public abstract boolean onConnecting();

    public abstract void onConnectResult(boolean z, boolean z2);

    public abstract void onException(int errorCode);

    public abstract boolean onPreConn(boolean z, boolean z2);

    public void setUCode(int uCode) {
        this.uCode = uCode;
    }
}

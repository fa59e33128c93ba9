/*
 * Receives the outcome of one reconnect attempt. Success clears the comms resting state and stops
 * the reconnect cycle. Failure doubles the delay and schedules another attempt.
 */
package connection;

class ReconnectListener implements ActionListener {
    final ClientImpl client;

    ReconnectListener(ClientImpl client) {
        this.client = client;
    }

    @Override
    public void onSuccess(AsyncToken asyncToken) {
        ClientImpl.logger.fine(ClientImpl.className, "attemptReconnect", "501", new Object[]{asyncToken
                .getConnection().getId()});
        client.comms.setRestingState(false);
        client.stopReconnect();
    }

    @Override
    public void onFailure(AsyncToken asyncToken, Throwable exception) {
        ClientImpl.logger.fine(ClientImpl.className, "attemptReconnect", "502",
                new Object[]{asyncToken.getConnection().getId()});
        // 重连失败时延时加倍，直到达到上限
        if (ClientImpl.reconnectDelay < 128000) {
            ClientImpl.reconnectDelay = ClientImpl.reconnectDelay * 2;
        }
        client.scheduleReconnect(ClientImpl.reconnectDelay);
    }
}

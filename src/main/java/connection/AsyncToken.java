package connection;

import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;

/**
 * Tracks the completion of an asynchronous action.
 */
public interface AsyncToken {

	/**
	 * Sets the unique message ID associated with this token.
	 */
	void setMessageId(long messageId);

    /**
     * 获取客户端实例
     */
    IMqttAsyncClient getClient();

	/**
	 * 获取连接实例
	 */
	Connection getConnection();

	/**
	 * 请求结果代码数组
	 */
	int[] getReasonCodes();


}

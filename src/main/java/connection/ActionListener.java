package connection;

/**
 * App层需要实现的用于跟踪客户端操作是否成功的回调接口
 */
public interface ActionListener {

	/**
	 * 操作成功回调
	 */
	void onSuccess(AsyncToken token);

	/**
	 * 操作失败回调
	 */
	void onFailure(AsyncToken token, Throwable exception);

}

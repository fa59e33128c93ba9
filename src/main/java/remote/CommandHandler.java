package remote;

import app.device.Device;
import app.command.CommandResult;
import app.command.Request2;

import org.json.JSONObject;

/**
 * ProtocolManager picks the handler by command category and device type unless the caller passes
 * one. An empty URL from getRequestUrl makes the executor return without sending.
 */
public interface CommandHandler {

    /**
     * 获取命令对应的URL路径
     * @param command 远程命令
     * @return URL路径，为空时表示不需要发送命令
     */
    String getRequestUrl(CameraCommand command);

    /**
     * 获取带参数的完整URL
     * @param command 远程命令
     * @param request 请求信息
     * @return 完整的URL
     */
    String getRequestUrlWithParams(CameraCommand command, Request2 request);

    /**
     * 解析设备返回的数据
     * @param device 设备
     * @param target 解析结果存放对象
     * @param packets 数据包
     */
    void parseResponse(Device device, Object target, JSONObject packets);

    /**
     * 命令执行结果处理
     * @param command 远程命令
     * @param result 执行结果
     */
    void handleResult(CameraCommand command, CommandResult result);
}

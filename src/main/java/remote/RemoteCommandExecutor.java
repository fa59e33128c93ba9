/*
 * Sends a single command to a device synchronously and post-processes the reply.
 * executeCommandWith checks the device, builds a SynCmdRequest and picks a CommandHandler if none
 * is given. It then calls sendCommandSync, which asks the handler for the URL and parameter string
 * and sends them over the device's main channel. Afterwards it attaches the device to the result,
 * reports session errors to the device manager and lets the handler process the result. For
 * recognized devices it then pauses 100 ms before returning.
 */
package remote;

import app.config2.DeviceSupport;
import app.core.AppServices;
import app.device.Device;
import app.service.ProtocolManager;
import transport.CmdTransport;
import app.command.CommandResult;
import app.command.SynCmdRequest;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;

/**
 * 远程命令发送执行类
 */
public class RemoteCommandExecutor {
    /**
     * 同步发送远程命令并返回结果
     *
     * @param transport 命令传输通道
     * @param handler 命令处理器
     * @param request 命令请求
     * @param extra 额外参数
     * @return 命令执行结果
     */
    private static CommandResult sendCommandSync(CmdTransport transport, CommandHandler handler,
                                                  SynCmdRequest request, Object extra) {
        // An empty URL means the handler sends nothing for this command; a default CommandResult
        // comes back without using the transport.
        String url = handler.getRequestUrl((CameraCommand) request.command);
        if(StringUtils.isEmpty(url)) {
            return new CommandResult();
        }
        request.cmd = url;
        request.method = ProtocolManager.getInstance().getModeValue(request.device.type);
        request.payload = extra;
        // 使用命令处理器构建完整的URL和参数
        request.paramStr = handler.getRequestUrlWithParams((CameraCommand) request.command, request);
        return transport.sendSynCmd(request);
    }

    /**
     * 使用默认命令处理程序执行远程命令
     *
     * @param camera 设备信息
     * @param command 远程命令
     * @param extra 附加数据
     * @return 命令执行结果
     */
    public static CommandResult executeCommand(Device camera, CameraCommand command, Object extra) {
        return executeCommandWith(camera, command, extra, null);
    }
    
    /**
     * 使用指定命令处理程序执行远程命令
     *
     * @param camera 设备信息
     * @param command 远程命令
     * @param extra 附加数据
     * @param handler 命令处理程序（如果为null，将使用默认处理程序）
     * @return 命令执行结果
     */
    public static CommandResult executeCommandWith(Device camera, CameraCommand command, Object extra, CommandHandler handler) {
        if (camera == null) {
            CommandResult failParam = new CommandResult();
            // A null device yields faultNo -1 without creating a request or looking up a handler.
            failParam.faultNo = -1;
            return failParam;
        }

        SynCmdRequest synCmdRequest = new SynCmdRequest(camera);
        synCmdRequest.command = command;

        // 如果未指定处理程序，则从协议管理器获取
        if (handler == null) {
            // Handler lookup is keyed by the command's category and the device type.
            handler = ProtocolManager.getInstance().getOrCreateHandler(command.category, camera.type);
        }

        CommandResult result;
        try {
            // 使用主要传输通道发送同步命令
            CmdTransport transport = camera.getOrCreateStream(Device.CHANNEL_MAIN);
            result = sendCommandSync(transport, handler, synCmdRequest, extra);
        } catch (Exception e) {
            VLog.e("RemoteOptor", e);
            result = new CommandResult();
            // Any exception while getting the channel or sending ends here with faultNo 4117,
            // returning before handleResult, the session check and the delay.
            result.faultNo = 4117;
            return result;
        }

        result.device = camera;
        if (result.faultNo == 1996488773) { // 当登录session错误
            if (AppServices.getInstance().deviceManager != null) {
                VLog.v("RemoteOptor", "session错误");
                // Only the device manager is told; the result still flows on to handleResult
                // below.
                AppServices.getInstance().deviceManager.onSessionError(camera, 0, false);
            }
        }

        // 处理命令结果
        try {
            // Throwable is caught so a failing handler still lets the caller receive the result.
            handler.handleResult(command, result);
        } catch (Throwable e) {
            VLog.e("RemoteOptor", e);
        }

        if (!DeviceSupport.isUnknownDevice(camera)) {
            // Blocks the calling thread 100 ms after every command to a recognized device; unknown
            // devices return at once.
            TimeUtils.sleep(100);
        }
        return result;
    }
}

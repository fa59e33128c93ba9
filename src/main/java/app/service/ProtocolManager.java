/*
 * Holds one eagerly created ProtocolManager that maps a connection mode and command type to a
 * CommandHandler, creating handlers on first request and caching them in a two-level SparseArray
 * keyed by mode, then command type. The same mode value also selects a constant via getModeValue
 * and a URL command prefix via getCommandPrefix.
 */
package app.service;

import android.util.SparseArray;

import remote.CommandHandler;
import config.Constants;
import app.device.handler.DeviceMsgHandler;
import app.live.message.LiveMsgHandler;
import app.mail.MailMsgHandler;
import app.map.message.MapMessageHandler;
import app.event.handler.ResourceMessageHandler;

public class ProtocolManager {
    private static ProtocolManager instance = new ProtocolManager();
    /**
     * Outer key is the connection mode, inner key the command type; only getOrCreateHandler fills
     * it.
     */
    public SparseArray<SparseArray<CommandHandler>> handlers = new SparseArray<>();

    public static ProtocolManager getInstance() {
        return instance;
    }

    /**
     * Mode 1 selects the second constant; mode 0 and every other value keep the default.
     */
    public int getModeValue(int mode) {
        int value = Constants.defaultModeValue;
        switch (mode) {
            case 1:
                value = Constants.secondModeValue;
                break;
            case 0:
                break;
        }
        return value;
    }

    /**
     * 获取或创建命令处理器
     *
     * @param cmdType 命令类型
     * @param mode    协议连接模式
     * @return 命令处理器
     */
    public CommandHandler getOrCreateHandler(int cmdType, int mode) {
        CommandHandler handler = null;
        //先尝试去取
        if (handlers.get(mode) != null) {
            handler = handlers.get(mode).get(cmdType);
            if (handler != null) {
                return handler;
            }
        }
        // Only mode 0 can create a handler; any other mode with nothing cached returns null and
        // stores nothing, e.g. (2, 1) gives null.
        switch (mode) {
            case 0:
                switch (cmdType) {
                    case 0:
                        handler = new MailMsgHandler();
                        break;
                    case 1:
                        handler = new DeviceMsgHandler();
                        break;

                    case 2:
                        handler = new ResourceMessageHandler();
                        break;

                    case 3:
                        handler = new LiveMsgHandler();
                        break;
                    case 5:
                        handler = new MapMessageHandler();
                        break;
                    // Unlisted types, including 4, get their own MailMsgHandler cached under that
                    // type, not shared with type 0.
                    default:
                        handler = new MailMsgHandler();
                        break;
                }
                break;
        }

        // Caching means a repeat call such as (3, 0) returns the same LiveMsgHandler created the
        // first time.
        if (handler != null) {
            if (handlers.get(mode) == null) {
                SparseArray<CommandHandler> handlerArray = new SparseArray<>();
                handlerArray.put(cmdType, handler);
                handlers.put(mode, handlerArray);
            } else {
                handlers.get(mode).put(cmdType, handler);
            }
        }
        return handler;
    }

    /**
     * 根据连接类型获取命令路径
     */
    public String getCommandPrefix(int mode) {
        String prefix = "";
        switch (mode) {
            case 0:
                prefix = "/vcam/cmd.cgi?cmd=";
                break;
            // Modes other than 0 get an empty prefix, so the command string is used as is.
            default:
                prefix = "";
                break;
        }
        return prefix;
    }
}

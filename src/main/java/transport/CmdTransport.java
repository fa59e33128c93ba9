package transport;

import errors.MessageException;
import listeners.DownloadListener;
import model.ConnectInfo;

import app.command.CommandResult;
import app.command.Request2;

import java.io.File;

/**
 * A channel to the camera: commands answered in one call, and files fetched by name.
 */
public interface CmdTransport {
    void init(ConnectInfo connInfo) throws MessageException;

    ConnectInfo getConInfo();

    CommandResult sendSynCmd(Request2 request);

    void download(String remoteFile, File target, DownloadListener listener, boolean useCache);
}

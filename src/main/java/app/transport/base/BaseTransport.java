package app.transport.base;

import errors.MessageException;
import transport.CmdTransport;

/**
 * A transport with its own threads: init, then start; stop ends them.
 */
public abstract class BaseTransport implements CmdTransport {
    public boolean isInited;
    public boolean isRunning;

    public abstract void start() throws MessageException;

    public abstract void stop() throws MessageException;

    public void stop(boolean force) throws MessageException {
        stop();
    }

    public void setDataHandler(DataHandler dataHandler) {
    }
}

package app.command;

import org.w3c.dom.Document;

/**
 * An XML reply (<Cmd>, <Status>, <FPATH>), parsed into document.
 */
public class XmlResponse extends CommandResult {
    public Document document;
}

/*
 * Declares how a response body and status code become a CommandResult.
 */
package app.http;

import app.command.CommandResult;

public interface ResponseParser {
    public CommandResult parse(String data, int statusCode);
}

package app.command;

import org.json.JSONObject;

/**
 * A JSON reply: json holds the reply's "data" object, or the whole body when it has none.
 */
public class JsonRequest extends CommandResult {
    public JSONObject json;
}

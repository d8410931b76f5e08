package unnamed;

import org.json.JSONObject;

public final class HttpResult {
    // HTTP status code; negative when the server could not be reached.
    public int statusCode;
    public JSONObject body;
}

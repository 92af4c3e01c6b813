// Stand-in for the app's backend: one answer, in the envelope JSONResult reads ({"data":..} or {"code":n,"message":..}) or as a page/image.
package server;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Reply {
    final int status;
    final String contentType;
    final byte[] body;

    Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** Success: {"data": value}, with no "code" at all. */
    static Reply data(Object value) {
        return json(Json.o("data", value == null ? JSONObject.NULL : value));
    }

    /** Failure: any non-null "code" is an error to the app. */
    static Reply error(int code, String message) {
        return json(Json.o("code", code, "message", message));
    }

    static Reply json(JSONObject json) {
        return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply html(int status, String html) {
        return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }
}

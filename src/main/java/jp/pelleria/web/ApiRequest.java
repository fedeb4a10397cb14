/*
 * Volley request type for JSON API calls; it hands everything to JsonObjectRequest and adds no
 * behaviour of its own.
 */
package jp.pelleria.web;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A request to the game server's API that answers JSON: a GET without a body, a POST with one.
 */
public class ApiRequest extends JsonObjectRequest {

    public ApiRequest(String url, JSONObject body, Response.Listener<JSONObject> listener,
                      Response.ErrorListener errorListener) {
        // Volley's four-argument constructor picks GET for a null body and POST otherwise, and the
        // listener receives the parsed reply object.
        super(url, body, listener, errorListener);
    }
}

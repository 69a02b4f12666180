package app.core.main.util.network.queue;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.leu.leutankapp.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A POST of a JSON body to the back-end, answered as text; one attempt within the default timeout.
 */
public class JsonPostRequest extends StringRequest {

    private final JSONObject body;

    public JsonPostRequest(Context context, String url, JSONObject body,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        this.body = body;
        setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_timeout), 0, 0));
    }

    /** A JSON object of the given keys and values, in turn. */
    public static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /** The back-end's error answer, or the failure's own description when there is none. */
    public static String errorText(VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            return new String(error.networkResponse.data, StandardCharsets.UTF_8);
        }
        return error.toString();
    }

    @Override
    public byte[] getBody() {
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }
}

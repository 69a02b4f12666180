package app.repository;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * Asks the back-end for the signed-in user's account details; the tag names the request in the queue.
 */
final class AccountDetailsRequest extends StringRequest {

    AccountDetailsRequest( Context context, String tag, MutableLiveData<?> liveData, int method, String url,
            Response.Listener<String> listener, Response.ErrorListener errorListener ) {
        super( method, url, listener, errorListener );
        setTag( tag );
    }
}

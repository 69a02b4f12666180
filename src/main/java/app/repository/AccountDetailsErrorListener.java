package app.repository;

import androidx.lifecycle.MutableLiveData;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.core.main.model.Resource;

/**
 * Puts the error form of Resource into the LiveData when the account details request fails.
 */
final class AccountDetailsErrorListener implements Response.ErrorListener {

    private final MutableLiveData liveData;

    AccountDetailsErrorListener( MutableLiveData liveData ) {
        this.liveData = liveData;
    }

    @Override
    public void onErrorResponse( VolleyError error ) {
        liveData.postValue( Resource.Companion.error( error.toString(), null ) );
    }
}

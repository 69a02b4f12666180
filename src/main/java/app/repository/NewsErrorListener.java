package app.repository;

import androidx.lifecycle.MutableLiveData;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.core.main.model.Resource;

/**
 * Puts the error form of Resource into the LiveData when the news request fails.
 */
final class NewsErrorListener implements Response.ErrorListener {

    private final MutableLiveData liveData;

    NewsErrorListener( MutableLiveData liveData ) {
        this.liveData = liveData;
    }

    @Override
    public void onErrorResponse( VolleyError error ) {
        liveData.postValue( Resource.Companion.error( error.toString(), null ) );
    }
}

/*
 * Turns the JSON text of a news response into a Resource posted to a shared MutableLiveData. Gson
 * parses the body into a NewsResponse, and the listener posts either a success holding its items
 * or an error.
 */
package app.repository;

import androidx.lifecycle.MutableLiveData;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import app.core.main.model.NewsItem;
import app.core.main.model.NewsResponse;
import app.core.main.model.Resource;

import java.util.List;

final class NewsResponseListener<T> implements Response.Listener<String> {

    final MutableLiveData liveData;


    NewsResponseListener( MutableLiveData liveData ) {

        this.liveData = liveData;

    }


    /**
     * Only the items list is passed on. An empty or malformed body is posted as an error.
     */
    @Override
    public final void onResponse( String response_ ) {

        Gson gson_ = new Gson();
        NewsResponse newsResponse_;
        try {
            newsResponse_ = gson_.fromJson( response_,
                    NewsResponse.class );
        } catch ( JsonParseException e_ ) {
            // A parse failure is folded into the null case so that malformed and empty bodies post
            // the same error.
            newsResponse_ = null;
        }
        if ( newsResponse_ == null ) {
            // postValue hands the value to the main thread, so this works whichever thread calls
            // onResponse.
            liveData.postValue( Resource.Companion.error( "Unreadable news response", null ) );
            return;
        }
        List<NewsItem> newsItems_ = newsResponse_.getItems();
        liveData.postValue( Resource.Companion.success( newsItems_ ) );

    }

}

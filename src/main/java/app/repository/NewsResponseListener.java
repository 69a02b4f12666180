package app.repository;

import androidx.lifecycle.MutableLiveData;

import com.android.volley.Response;
import com.google.gson.Gson;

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
     * Only the items list is passed on. If the body is empty, Gson returns null and getItems
     * throws. Malformed JSON makes fromJson throw here.
     */
    @Override
    public final void onResponse( String response_ ) {

        Gson gson_ = new Gson();
        NewsResponse newsResponse_ = gson_.fromJson( response_,
                NewsResponse.class );
        List<NewsItem> newsItems_ = newsResponse_.getItems();
        liveData.postValue( Resource.Companion.success( newsItems_ ) );

    }

}

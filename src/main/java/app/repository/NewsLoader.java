package app.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.leu.leutankapp.R;

import app.core.main.model.NewsItem;
import app.core.main.model.Resource;
import app.station.view.Preferences;
import app.station.view.ServerConfig;
import app.core.main.util.network.queue.RequestDispatcher;

import java.util.List;

public final class NewsLoader {

    /**
     * currentPage counts from 1, and each call sends a new request with its own LiveData.
     */
    public LiveData<Resource<List<NewsItem>>> getNews(
            Context context, int currentPage, int itemsPerPage ) {

        final MutableLiveData<Resource<List<NewsItem>>> liveData = new MutableLiveData<>();

        String mandatorGuid_ = Preferences.getString( context, "mandator_guid_key" );
        // For example, page 1 skips 0 items and page 3 with 10 per page skips 20. Page 0 or less
        // gives a negative $skip.
        int skip_ = ( currentPage - 1 ) * itemsPerPage;
        // The mandator GUID is inserted verbatim between single quotes, and the spaces are
        // URL-encoded below: a raw space would end the HTTP request line.
        String filter_ = "(MandatorGuid eq '" + mandatorGuid_ + "' and MessageType eq 'News')";
        String url_ = ServerConfig.baseUrl + "/odata/News?$top="
                + itemsPerPage + "&$skip=" + skip_ + "&$filter=" + filter_ + "&$orderBy=StartDate desc";
        url_ = url_.replace( " ", "%20" );

        NewsRequest newsRequest = new NewsRequest(
                context, url_, liveData, Request.Method.GET, url_,
                new NewsResponseListener<>( liveData ),
                new NewsErrorListener( liveData ) );

        // Set how long until request times out and the number of retry attempts
        int defaultTimeout_ = context.getResources().getInteger( R.integer.default_timeout );
        // One attempt only: a timeout is reported to the error listener without retrying.
        RetryPolicy retryPolicy_ = new DefaultRetryPolicy( defaultTimeout_, 0, 0 );
        newsRequest.setRetryPolicy( retryPolicy_ );
        RequestDispatcher.enqueue( context, newsRequest );

        return liveData;

    }

}

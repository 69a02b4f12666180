/*
 * Starts one asynchronous GET for the account details and returns a LiveData at once, before any
 * answer arrives. The request and both of its listeners share that same LiveData, so whichever
 * path completes, response or error, posts its Resource into the object the caller already holds.
 */
package app.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.leu.leutankapp.R;

import app.core.main.model.AccountDetails;
import app.core.main.model.Resource;
import app.station.view.ServerConfig;
import app.core.main.util.network.queue.RequestDispatcher;

public final class AccountDetailsLoader {


    public LiveData<Resource<AccountDetails>> getAccountDetails(
            Context context ) {

        final MutableLiveData<Resource<AccountDetails>> liveData = new MutableLiveData<>();

        String url_ = ServerConfig.baseUrl + "/api/controllers/account/GetAccountDetails";

        // The same url is passed twice, and liveData goes both to the request and to each
        // listener, so every outcome lands in the one object returned below.
        AccountDetailsRequest accountDetailsRequest_ = new AccountDetailsRequest(
                context,
                url_,
                liveData,
                Request.Method.GET,
                url_,
                new AccountDetailsResponseListener<>( liveData ),
                new AccountDetailsErrorListener( liveData ) );

        // Request times out after the default timeout and is not retried
        int defaultTimeout = context.getResources().getInteger( R.integer.default_timeout );
        RetryPolicy retryPolicy_ = new DefaultRetryPolicy( defaultTimeout, 0, 0 );
        accountDetailsRequest_.setRetryPolicy( retryPolicy_ );
        // Enqueueing only schedules the request, so callers must observe the returned LiveData
        // rather than expect a value on return.
        RequestDispatcher.enqueue( context, accountDetailsRequest_ );

        return liveData;
    }

}

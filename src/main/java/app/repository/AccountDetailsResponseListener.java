package app.repository;

import androidx.lifecycle.MutableLiveData;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import app.core.main.model.AccountDetails;
import app.core.main.model.Resource;

/**
 * Parses the account details and puts them into the LiveData as a success.
 */
final class AccountDetailsResponseListener<T> implements Response.Listener<String> {

    final MutableLiveData liveData;

    AccountDetailsResponseListener( MutableLiveData liveData ) {
        this.liveData = liveData;
    }

    @Override
    public final void onResponse( String response_ ) {
        AccountDetails accountDetails_;
        try {
            accountDetails_ = new Gson().fromJson( response_, AccountDetails.class );
        } catch ( JsonParseException e_ ) {
            accountDetails_ = null;
        }
        // An empty or malformed body is an error, not a success without details.
        if ( accountDetails_ == null ) {
            liveData.postValue( Resource.Companion.error( "Unreadable account details response", null ) );
            return;
        }
        liveData.postValue( Resource.Companion.success( accountDetails_ ) );
    }
}

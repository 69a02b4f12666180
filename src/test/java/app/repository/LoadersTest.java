/*
 * Runs the news and account-details loaders against a local stub back-end and reads the Resource
 * each one posts to its LiveData. The mandator GUID preference selects whose news is asked for.
 * The tests cover paging and the ERROR result for refused, unreachable or unparseable answers. The
 * response listeners are also fed bodies directly.
 */
package app.repository;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.main.model.AccountDetails;
import app.core.main.model.NewsItem;
import app.core.main.model.Resource;
import app.station.view.Preferences;
import backend.BackendStub;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoadersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        // Started before each test and stopped after it, so a test that stops it early affects
        // only itself.
        backend = Backend.start();
        // News is requested for the mandator GUID stored under this key.
        Preferences.putString(context, "mandator_guid_key", "m-1");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static <T> Resource<T> result(LiveData<Resource<T>> liveData) {
        // Loaders deliver asynchronously, so this waits until a value has been posted before
        // reading it.
        Backend.await(() -> liveData.getValue() != null);
        return liveData.getValue();
    }

    private List<String> newsTitles(int page) {
        // With a page size of 2, a third item lands alone on page 2.
        Resource<List<NewsItem>> news = result(new NewsLoader().getNews(context, page, 2));
        assertEquals(Resource.Status.SUCCESS, news.status);
        List<String> titles = new ArrayList<>();
        for (NewsItem item : news.data) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void accountDetailsArriveAsSuccess() {
        Resource<AccountDetails> details = result(new AccountDetailsLoader().getAccountDetails(context));
        assertEquals(Resource.Status.SUCCESS, details.status);
        assertEquals("anna", details.data.getUserName());
    }

    @Test
    public void newsPagesHoldTheMandatorsNewsNewestFirst() {
        // Page 1 holds the two newest items, and page 2 holds the remaining one.
        assertEquals(List.of("Winter diesel", "LNG in Linz"), newsTitles(1));
        assertEquals(List.of("New station in Graz"), newsTitles(2));
    }

    @Test
    public void refusedOrUnreachableBackEndGivesTheErrorForm() {
        // A GUID containing an apostrophe is refused, and the loader turns that into ERROR rather
        // than an empty success.
        Preferences.putString(context, "mandator_guid_key", "o'brien");
        assertEquals(Resource.Status.ERROR, result(new NewsLoader().getNews(context, 1, 2)).status);

        // With the stub stopped, requests cannot connect. Both loaders must still post ERROR,
        // because result() would otherwise wait on an empty LiveData.
        backend.stop();
        assertEquals(Resource.Status.ERROR, result(new NewsLoader().getNews(context, 1, 2)).status);
        assertEquals(Resource.Status.ERROR, result(new AccountDetailsLoader().getAccountDetails(context)).status);
    }

    @Test
    public void emptyOrMalformedBodiesGiveTheErrorForm() {
        // Neither an empty body nor an HTML page parses as JSON, so each listener must post ERROR.
        for (String body : new String[] {"", "<html>Bad gateway</html>"}) {
            MutableLiveData<Resource<List<NewsItem>>> news = new MutableLiveData<>();
            // The listener is fed directly, without any network call.
            new NewsResponseListener<>(news).onResponse(body);
            assertEquals(Resource.Status.ERROR, result(news).status);

            MutableLiveData<Resource<AccountDetails>> details = new MutableLiveData<>();
            new AccountDetailsResponseListener<>(details).onResponse(body);
            assertEquals(Resource.Status.ERROR, result(details).status);
        }
    }
}

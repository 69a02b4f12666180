package app.core.main.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of news as the back-end answers it.
 */
public class NewsResponse {

    @SerializedName("value")
    private List<NewsItem> items;

    public List<NewsItem> getItems() {
        return items;
    }
}

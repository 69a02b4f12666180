/*
 * Gson fills the three fields from the back-end's Title, Text and StartDate keys; only the title
 * has a getter.
 */
package app.core.main.model;

import com.google.gson.annotations.SerializedName;

/**
 * One news message of the back-end.
 */
public class NewsItem {

    @SerializedName("Title")
    private String title;

    @SerializedName("Text")
    private String text;

    @SerializedName("StartDate")
    private String startDate;

    public String getTitle() {
        return title;
    }
}

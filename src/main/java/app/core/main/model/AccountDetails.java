package app.core.main.model;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user's account as the back-end answers it.
 */
public class AccountDetails {

    @SerializedName("UserName")
    private String userName;

    @SerializedName("Email")
    private String email;

    @SerializedName("FirstName")
    private String firstName;

    @SerializedName("LastName")
    private String lastName;

    public String getUserName() {
        return userName;
    }
}

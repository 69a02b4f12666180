package app.core.main.model;

import com.google.gson.annotations.SerializedName;

/**
 * The back-end's answer to a payment type change.
 */
public class PaymentResult {

    @SerializedName("Successful")
    private boolean successful;

    @SerializedName("Provider")
    private String provider;

    public boolean isSuccessful() {
        return successful;
    }

    public String getProvider() {
        return provider;
    }
}

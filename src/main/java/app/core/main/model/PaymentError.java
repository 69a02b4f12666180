package app.core.main.model;

/**
 * Why a payment type change failed.
 */
public class PaymentError {

    private final String message;

    public PaymentError(String message) {
        this.message = message;
    }
}

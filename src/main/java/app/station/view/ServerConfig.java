package app.station.view;

/**
 * Where the back-end is, and the payment types it knows. The address is a setting: the system
 * property "server.base.url" overrides the default on this machine.
 */
public class ServerConfig {

    public static String baseUrl = System.getProperty("server.base.url", "http://127.0.0.1:8080");

    public enum PaymentType {
        FUEL_CARD_PAYMENT,
        OTHER_PAYMENT
    }
}

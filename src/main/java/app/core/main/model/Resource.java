/*
 * Instances can only be made through the Companion's success and error factories, because the
 * constructor is private. The fields are public and final, so callers read status, data and
 * message directly.
 */
package app.core.main.model;

/**
 * The outcome of a load: its data on success, or a message on error.
 */
public class Resource<T> {

    public static final Companion Companion = new Companion();

    public final Status status;
    public final T data;
    public final String message;

    private Resource(Status status, T data, String message) {
        this.status = status;
        this.data = data;
        this.message = message;
    }

    public enum Status {
        SUCCESS, ERROR
    }

    public static final class Companion {

        private Companion() {
        }

        public <T> Resource<T> success(T data) {
            return new Resource<>(Status.SUCCESS, data, null);
        }

        /**
         * Keeps data beside the message, so an error may still carry data; the account and news
         * listeners pass null.
         */
        public <T> Resource<T> error(String message, T data) {
            return new Resource<>(Status.ERROR, data, message);
        }
    }
}

// Stand-in for the app's back-end (stations, pumps and payments, receipts, news, account): a small
// HTTP server on 127.0.0.1 that answers the app's calls from a JSON data file and keeps what the
// app changes in memory. Pumps, the cashier terminal and the payment provider are not rebuilt.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStub {

    private static final Pattern NEWS_FILTER =
            Pattern.compile("\\(MandatorGuid eq '([^']*)' and MessageType eq '([^']*)'\\)");

    private final HttpServer server;
    private final JsonObject data;

    private BackendStub(HttpServer server, JsonObject data) {
        this.server = server;
        this.data = data;
    }

    /**
     * Starts on 127.0.0.1 at the given port (0 takes a free one) with the data of the given file.
     */
    public static BackendStub start(int port, String dataFile) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendStub stub = new BackendStub(server, JsonParser.parseString(json).getAsJsonObject());
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    /** Usage: BackendStub PORT DATA_FILE */
    public static void main(String[] args) throws IOException {
        System.out.println("back-end stand-in at " + start(Integer.parseInt(args[0]), args[1]).url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Changes the data as the parts that are not rebuilt would (the terminal, the payment provider,
     * new fuellings); runs and tests call it.
     */
    public void update(Consumer<JsonObject> change) {
        synchronized (data) {
            change.accept(data);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        JsonObject request = body.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String path = exchange.getRequestURI().getPath();
        synchronized (data) {
            try {
                route(exchange, path, query, request);
            } catch (RuntimeException e) {
                send(exchange, 500, error(500, String.valueOf(e)));
            }
        }
    }

    private void route(HttpExchange exchange, String path, Map<String, String> query, JsonObject request) throws IOException {
        switch (path) {
            case "/api/controllers/account/GetAccountDetails":
                send(exchange, 200, data.get("Account"));
                break;
            case "/odata/News":
                news(exchange, query);
                break;
            case "/api/controllers/receipts/GetReceipts":
                receipts(exchange, request);
                break;
            case "/api/controllers/receipts/GetReceipt":
                receipt(exchange, query);
                break;
            case "/api/controllers/stations/GetStations":
                stations(exchange, query.getOrDefault("UserName", ""));
                break;
            case "/api/controllers/stations/ToggleFavorite":
                toggleFavorite(exchange, request);
                break;
            case "/api/controllers/payment/StartPayment":
                startPayment(exchange, request);
                break;
            case "/api/controllers/payment/GetPaymentStatus":
                paymentStatus(exchange, query.getOrDefault("PaymentToken", ""));
                break;
            case "/payment/page":
                // The page only shows the token and offers nothing to submit. Here a payment
                // becomes paid only when a caller sets its Paid field through update(); with a
                // real payment provider, its page is where the user pays.
                sendPage(exchange, "<html><body><h1>Payment provider stand-in</h1><p>Payment " + query.get("token") + "</p></body></html>");
                break;
            case "/api/controllers/transactions/StartTransaction":
                startTransaction(exchange, request);
                break;
            case "/api/controllers/transactions/GetIndoorStatus":
                indoorStatus(exchange, query.getOrDefault("MatchCode", ""));
                break;
            case "/api/controllers/account/SwitchPaymentType":
                switchPaymentType(exchange, request.get("UserName").getAsString());
                break;
            default:
                send(exchange, 404, error(404, "no such endpoint: " + path));
        }
    }

    /** The page of news that matches the OData filter, in the order asked for. */
    private void news(HttpExchange exchange, Map<String, String> query) throws IOException {
        Matcher filter = NEWS_FILTER.matcher(query.getOrDefault("$filter", ""));
        if (!filter.matches()) {
            send(exchange, 400, error(400, "unsupported $filter"));
            return;
        }
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement item : data.getAsJsonArray("News")) {
            JsonObject news = item.getAsJsonObject();
            if (news.get("MandatorGuid").getAsString().equals(filter.group(1))
                    && news.get("MessageType").getAsString().equals(filter.group(2))) {
                items.add(news);
            }
        }
        String[] orderBy = query.getOrDefault("$orderBy", "StartDate").split(" ");
        Comparator<JsonObject> order = Comparator.comparing(news -> news.get(orderBy[0]).getAsString());
        items.sort(orderBy.length > 1 && orderBy[1].equals("desc") ? order.reversed() : order);
        int skip = Integer.parseInt(query.getOrDefault("$skip", "0"));
        int top = Integer.parseInt(query.getOrDefault("$top", String.valueOf(items.size())));
        JsonArray page = new JsonArray();
        for (int i = Math.max(skip, 0); i < Math.min(items.size(), skip + top); i++) {
            page.add(items.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.add("value", page);
        send(exchange, 200, answer);
    }

    /**
     * A user's receipts that started after LastStartDate, and the current state of the flagged ones.
     */
    private void receipts(HttpExchange exchange, JsonObject request) throws IOException {
        long lastStart = date(request.get("LastStartDate").getAsString());
        Set<String> flagged = new HashSet<>();
        for (JsonElement transaction : request.getAsJsonArray("FlaggedTransactions")) {
            flagged.add(transaction.getAsJsonObject().get("TransactionGuid").getAsString());
        }
        JsonArray latest = new JsonArray();
        JsonArray updated = new JsonArray();
        for (JsonObject receipt : userReceipts(request.get("UserName").getAsString())) {
            if (date(receipt.get("StartDate").getAsString()) > lastStart) {
                latest.add(receipt);
            } else if (flagged.contains(receipt.get("TransactionGuid").getAsString())) {
                updated.add(receipt);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("LatestReceipts", latest);
        answer.add("UpdatedReceipts", updated);
        send(exchange, 200, answer);
    }

    /** The lines of a user's receipt; without a TransactionGuid, of the one that started last. */
    private void receipt(HttpExchange exchange, Map<String, String> query) throws IOException {
        String guid = query.getOrDefault("TransactionGuid", "");
        JsonObject found = null;
        for (JsonObject receipt : userReceipts(query.getOrDefault("UserName", ""))) {
            boolean later = found == null || date(receipt.get("StartDate").getAsString()) > date(found.get("StartDate").getAsString());
            if (guid.isEmpty() ? later : receipt.get("TransactionGuid").getAsString().equals(guid)) {
                found = receipt;
            }
        }
        if (found == null) {
            send(exchange, 404, error(404, "no receipt"));
        } else {
            send(exchange, 200, found.get("Rows"));
        }
    }

    /** All stations, the user's favourites first and flagged. */
    private void stations(HttpExchange exchange, String userName) throws IOException {
        JsonArray favorites = user(userName).getAsJsonArray("Favorites");
        JsonArray favoriteStations = new JsonArray();
        JsonArray otherStations = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("Stations")) {
            JsonObject station = element.getAsJsonObject().deepCopy();
            boolean favorite = favorites.contains(station.get("Guid"));
            station.addProperty("IsFavorite", favorite);
            (favorite ? favoriteStations : otherStations).add(station);
        }
        favoriteStations.addAll(otherStations);
        send(exchange, 200, favoriteStations);
    }

    private void toggleFavorite(HttpExchange exchange, JsonObject request) throws IOException {
        JsonArray favorites = user(request.get("UserName").getAsString()).getAsJsonArray("Favorites");
        JsonElement station = request.get("StationGuid");
        JsonObject answer = new JsonObject();
        if (favorites.remove(station)) {
            answer.addProperty("Result", "FAVORITE_STATION_REMOVED");
        } else {
            favorites.add(station);
            answer.addProperty("Result", "FAVORITE_STATION_ADDED");
        }
        send(exchange, 200, answer);
    }

    /**
     * Reserves the pump. A fleet card goes on with the station's mileage request; any other payment
     * gets a token, unpaid until the payment provider's part says otherwise, and its page.
     */
    private void startPayment(HttpExchange exchange, JsonObject request) throws IOException {
        JsonObject station = station(request.get("StationGuid").getAsString());
        JsonObject pump = station == null ? null : pump(station, request.get("PumpNumber").getAsInt());
        if (pump == null) {
            send(exchange, 404, error(1002, "no such pump"));
            return;
        }
        if (pump.has("Reserved") && pump.get("Reserved").getAsBoolean()) {
            send(exchange, 409, error(1001, "pump already reserved"));
            return;
        }
        pump.addProperty("Reserved", true);
        JsonObject answer = new JsonObject();
        if ("OTHER_PAYMENT".equals(request.get("PaymentType").getAsString())) {
            String token = UUID.randomUUID().toString();
            JsonObject payment = new JsonObject();
            payment.addProperty("Paid", false);
            payment.add("StationGuid", station.get("Guid"));
            payment.add("PumpNumber", pump.get("PumpNumber"));
            data.getAsJsonObject("Payments").add(token, payment);
            answer.addProperty("PaymentToken", token);
            answer.addProperty("RedirectUrl", url() + "/payment/page?token=" + token);
        } else {
            answer.addProperty("RequestMileage", station.has("RequestMileage") && station.get("RequestMileage").getAsBoolean());
        }
        send(exchange, 200, answer);
    }

    /** Whether the payment was made; an unpaid payment gives its pump free again. */
    private void paymentStatus(HttpExchange exchange, String token) throws IOException {
        JsonObject payment = data.getAsJsonObject("Payments").getAsJsonObject(token);
        if (payment == null) {
            send(exchange, 404, error(1003, "no such payment"));
            return;
        }
        boolean paid = payment.get("Paid").getAsBoolean();
        if (!paid) {
            pump(station(payment.get("StationGuid").getAsString()), payment.get("PumpNumber").getAsInt()).addProperty("Reserved", false);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("Paid", paid);
        send(exchange, 200, answer);
    }

    /**
     * Starts the transaction after a paid payment, or with the fleet card's PIN (none for a card
     * that needs none).
     */
    private void startTransaction(HttpExchange exchange, JsonObject request) throws IOException {
        String token = request.has("PaymentToken") ? request.get("PaymentToken").getAsString() : "";
        if (!token.isEmpty()) {
            JsonObject payment = data.getAsJsonObject("Payments").getAsJsonObject(token);
            if (payment == null || !payment.get("Paid").getAsBoolean()) {
                send(exchange, 400, error(1017, "payment not authorised"));
                return;
            }
        } else {
            JsonObject card = user(request.get("UserName").getAsString());
            String pin = request.has("PinCode") ? request.get("PinCode").getAsString() : "";
            boolean pinOk = pin.isEmpty() ? card.get("IgnorePin").getAsBoolean() : pin.equals(card.get("Pin").getAsString());
            if (!pinOk) {
                send(exchange, 400, error(117, "wrong PIN"));
                return;
            }
        }
        String guid = UUID.randomUUID().toString();
        data.getAsJsonObject("Transactions").add(guid, request);
        JsonObject answer = new JsonObject();
        answer.addProperty("TransactionGuid", guid);
        send(exchange, 200, answer);
    }

    /** The user's card and favourites; a user first seen gets a card that needs a PIN and no favourites. */
    /**
     * The status of an indoor transaction by its match code, counting the polls. A code first seen
     * waits for the cashier terminal to scan it; the terminal's part moves it on through update().
     */
    private void indoorStatus(HttpExchange exchange, String matchCode) throws IOException {
        JsonObject statuses = data.getAsJsonObject("IndoorStatus");
        if (!statuses.has(matchCode)) {
            JsonObject status = new JsonObject();
            status.addProperty("Status", "WAITING_FOR_SCAN");
            status.addProperty("Code", 0);
            status.addProperty("RequestMileage", false);
            status.addProperty("Polls", 0);
            statuses.add(matchCode, status);
        }
        JsonObject status = statuses.getAsJsonObject(matchCode);
        status.addProperty("Polls", status.get("Polls").getAsInt() + 1);
        send(exchange, 200, status);
    }

    /** Switches the user between fleet card and other payment; other payment's provider is "PSP". */
    private void switchPaymentType(HttpExchange exchange, String userName) throws IOException {
        JsonObject user = user(userName);
        boolean other = !(user.has("PaymentType") && user.get("PaymentType").getAsString().equals("OTHER_PAYMENT"));
        user.addProperty("PaymentType", other ? "OTHER_PAYMENT" : "FUEL_CARD_PAYMENT");
        JsonObject answer = new JsonObject();
        answer.addProperty("Successful", true);
        answer.addProperty("Provider", other ? "PSP" : "FLEET_CARD");
        send(exchange, 200, answer);
    }

    private JsonObject user(String userName) {
        JsonObject users = data.getAsJsonObject("Users");
        String key = userName.toLowerCase(Locale.ROOT);
        if (!users.has(key)) {
            JsonObject user = new JsonObject();
            user.addProperty("Pin", "");
            user.addProperty("IgnorePin", false);
            user.add("Favorites", new JsonArray());
            users.add(key, user);
        }
        return users.getAsJsonObject(key);
    }

    private JsonObject station(String guid) {
        for (JsonElement station : data.getAsJsonArray("Stations")) {
            if (station.getAsJsonObject().get("Guid").getAsString().equals(guid)) {
                return station.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject pump(JsonObject station, int number) {
        for (JsonElement pump : station.getAsJsonArray("Pumps")) {
            if (pump.getAsJsonObject().get("PumpNumber").getAsInt() == number) {
                return pump.getAsJsonObject();
            }
        }
        return null;
    }

    private List<JsonObject> userReceipts(String userName) {
        List<JsonObject> receipts = new ArrayList<>();
        JsonArray stored = data.getAsJsonObject("Receipts").getAsJsonArray(userName.toLowerCase(Locale.ROOT));
        if (stored != null) {
            for (JsonElement receipt : stored) {
                receipts.add(receipt.getAsJsonObject());
            }
        }
        return receipts;
    }

    /** Receipt dates, "dd.MM.yyyy  HH:mm" in UTC, as milliseconds. */
    private static long date(String text) {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy  HH:mm", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date: " + text, e);
        }
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("Code", code);
        error.addProperty("Message", message);
        return error;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void sendPage(HttpExchange exchange, String html) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", html);
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

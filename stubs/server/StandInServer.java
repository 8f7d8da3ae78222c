/*
 * STAND-IN for three outside servers that the library talks to and that cannot be had on this machine:
 *   1. the payment server that VADClient.processPayment posts to (with the pages of its 3-D Secure,
 *      currency-choice (DCC) and receipt steps that WebManager loads),
 *   2. the static BIN-file server that FileDownloaderScheduler downloads from,
 *   3. Sentry, which LyraSentryClient sends its error reports to.
 * It is not part of the library. It works from what it receives; nothing it answers is fixed.
 *
 * Start (from the repository root; gson is the only library):
 *   java -cp <gson.jar> stubs/server/StandInServer.java <port> [--test-cards FILE] [--files DIR]
 *        [--sentry-out DIR] [--hmac-key KEY]
 *   defaults: FILE src/main/assets/TestCardsFile.json (read at each payment), DIR src/main/assets/,
 *   --sentry-out target/sentry-events/, KEY stand-in-hmac-key. Port 0 picks a free port. Tests (it is a test
 *   source under Maven) may call StandInServer.start(args) instead, which returns the running HttpServer.
 *
 * Endpoints and what input leads to which step:
 *   POST <any other path>   processPayment (the client's serverUrl). Body: {formToken, publicKey, paymentForm,
 *       [instructionResult], [redirectRequestData], ...}, optional header ecsPaymentId. Every answer is
 *       HTTP 200 {"status", "answer", ["_reserved"]}; once a payment attempt exists its id is in the
 *       ecsPaymentId response header. The DNA is read out of the formToken (2 lower-case hex + Base64 JSON).
 *     - body not JSON, no formToken/publicKey/paymentForm, malformed formToken, unknown ecsPaymentId,
 *       paymentMethodToken not among the DNA's tokens            -> WebServiceError PSP_001
 *     - card fails: Luhn (12-19 digits), expiry (MM/yyyy or MM/yy) past, security code not 3 digits
 *       (4 for AMEX), or a missing value                          -> WebServiceError PSP_002 "...: <field>"
 *     - card issued in a currency other than the DNA's (BIN_CURRENCY: 455673.. USD, 522180.. GBP) with no choice
 *       yet in this attempt -> RedirectRequest, redirectUrl = GET /dcc?id=<ecsPaymentId>; the retry carrying
 *       redirectRequestData ({"currencyChoice": CARD_CURRENCY | MERCHANT_CURRENCY, ..}) records it, goes on
 *     - test card (TestCardsFile.json) ...WithStrongAuthentication, not yet authenticated in this attempt
 *       -> AuthenticationResponseData, value.target {visible: true, url: GET /3ds?id=..}; the retry carrying
 *       instructionResult goes on
 *     - test card refused / refusedWithStrongAuthentication -> ProcessPaymentAnswer UNPAID, error code in
 *       transactions[0] (the card's detail when it is a code like ABC_123, else ACQ_001); the third refusal
 *       on one formToken, and every request on it after that    -> WebServiceError PSP_099
 *     - otherwise -> ProcessPaymentAnswer PAID; after a currency choice it also carries
 *       _reserved.receipt {display: true, url: GET /receipt?id=..}
 *   GET /dcc, /3ds, /receipt ?id=<ecsPaymentId>   the step's page (200), 404 for an id without that step:
 *       the currency offer, the bank's challenge text, the receipt; the asset pages (redirect.html, 3ds.html,
 *       receipt.html) show them and call the sdk bridge themselves.
 *   GET <path ending typeCarte-tree.json or BINRangeFile.json>   DIR/BINRangeFile.json (read at each request)
 *   GET <path ending binOptions.json>                            DIR/binOptions.json
 *   POST /api/<project>/envelope/   Sentry envelope (gzip or plain); each "event" item is written as
 *       <sentry-out>/<millis>-<n>-<event_id>.json (the JSON the SDK sent); answers {"id": <event_id>}.
 */
// Default package: stubs/server is a test source root, and Kotlin finds Java classes by folder.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Base64;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    /** Issuing currency of a card, by the first six digits of its number; a BIN not listed is domestic. */
    static final Map<String, String> BIN_CURRENCY = Map.of("455673", "USD", "522180", "GBP");
    /** Units of each currency for one EUR, used to show the amount on the currency-choice page. */
    static final Map<String, Double> RATE_PER_EUR = Map.of("EUR", 1.0, "USD", 1.08, "GBP", 0.85);
    static final int MAX_REFUSALS = 3;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Path testCards, files, sentryOut;
    private final String hmacKey;
    private final Map<String, Session> sessions = new HashMap<>();   // by formToken
    private final Map<String, Attempt> attempts = new HashMap<>();   // by ecsPaymentId
    private final AtomicLong eventCount = new AtomicLong();

    static final class Session { int refusals; }

    static final class Attempt {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final Session session;
        JsonObject dna, paid;
        Card card;
        String cardCurrency, dccChoice;
        boolean redirectAsked, authAsked, authenticated;
        Attempt(Session session) { this.session = session; }
    }

    static final class Card { String pan, brand, token; YearMonth expiry; boolean masked; }

    /** A WebServiceError answer, raised by any check that fails. */
    static final class WsError extends Exception {
        final JsonObject answer;
        WsError(String code, String message, String detailCode, String detail) {
            super(code + " " + detail);
            answer = obj("_type", "V4/WebServiceError", "errorCode", code, "errorMessage", message,
                    "detailedErrorCode", detailCode, "detailedErrorMessage", detail);
        }
    }

    static WsError malformed(String detail) { return new WsError("PSP_001", "invalid request", "", detail); }
    static WsError badField(String what, String field) {
        return new WsError("PSP_002", "invalid payment data", "", what + " for field: " + field);
    }

    StandInServer(Path testCards, Path files, Path sentryOut, String hmacKey) {
        this.testCards = testCards;
        this.files = files;
        this.sentryOut = sentryOut;
        this.hmacKey = hmacKey;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args);
        System.out.println("StandInServer listening on http://localhost:" + server.getAddress().getPort());
    }

    public static HttpServer start(String... args) throws IOException {
        if (args.length == 0) throw new IllegalArgumentException("usage: StandInServer <port> [--test-cards FILE]"
                + " [--files DIR] [--sentry-out DIR] [--hmac-key KEY]");
        Map<String, String> opt = new HashMap<>();
        for (int i = 1; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        StandInServer s = new StandInServer(
                Paths.get(opt.getOrDefault("--test-cards", "src/main/assets/TestCardsFile.json")),
                Paths.get(opt.getOrDefault("--files", "src/main/assets/")),
                Paths.get(opt.getOrDefault("--sentry-out", "target/sentry-events/")),
                opt.getOrDefault("--hmac-key", "stand-in-hmac-key"));
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", s::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("POST".equals(method) && path.matches("/api/[^/]+/envelope/?")) sentry(ex);
            else if ("GET".equals(method) && (path.endsWith("typeCarte-tree.json") || path.endsWith("BINRangeFile.json")))
                serveFile(ex, "BINRangeFile.json");
            else if ("GET".equals(method) && path.endsWith("binOptions.json")) serveFile(ex, "binOptions.json");
            else if ("GET".equals(method) && path.matches("/(dcc|3ds|receipt)")) page(ex, path.substring(1));
            else if ("POST".equals(method)) payment(ex);
            else send(ex, 404, "text/plain", "not served here: " + method + " " + path);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- payment server

    private void payment(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject response = new JsonObject();
        synchronized (this) {
            try {
                response = process(body, ex.getRequestHeaders().getFirst("ecsPaymentId"), ex);
                response.addProperty("status", "SUCCESS");
            } catch (WsError e) {
                response.addProperty("status", "ERROR");
                response.add("answer", e.answer);
            }
        }
        JsonObject answer = response.getAsJsonObject("answer");
        System.out.println("POST " + ex.getRequestURI().getPath() + " -> " + str(answer, "_type") + " "
                + (answer.has("errorCode") ? str(answer, "errorCode") : ""));
        send(ex, 200, "application/json", GSON.toJson(response));
    }

    private JsonObject process(String body, String ecsHeader, HttpExchange ex) throws WsError {
        JsonObject req;
        try {
            req = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw malformed("the body is not a JSON object");
        }
        String formToken = str(req, "formToken");
        if (formToken == null || formToken.isBlank()) throw malformed("formToken is missing");
        if (str(req, "publicKey") == null || str(req, "publicKey").isBlank()) throw malformed("publicKey is missing");
        if (!req.has("paymentForm") || !req.get("paymentForm").isJsonObject()) throw malformed("paymentForm is missing");
        JsonObject dna = readDna(formToken);
        Session session = sessions.computeIfAbsent(formToken, k -> new Session());
        if (session.refusals >= MAX_REFUSALS) throw tooManyRefusals();

        Card card = readCard(dna, req.getAsJsonObject("paymentForm"));
        Attempt a;
        if (ecsHeader != null && !ecsHeader.isBlank()) {
            a = attempts.get(ecsHeader);
            if (a == null || a.session != session) throw malformed("unknown ecsPaymentId " + ecsHeader);
        } else {
            a = new Attempt(session);
            attempts.put(a.id, a);
        }
        ex.getResponseHeaders().set("ecsPaymentId", a.id);
        a.dna = dna;
        a.card = card;
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
        JsonObject testCard = testCard(a.card.pan);
        String status = testCard == null ? "accepted" : str(testCard, "status");
        String detail = str(testCard, "detail");

        // 1. currency choice (DCC), before strong authentication: the client drops redirectRequestData
        //    from a request that carries instructionResult, so the choice must be made first
        String issuing = a.card.masked ? null : BIN_CURRENCY.get(a.card.pan.substring(0, 6));
        if (issuing != null && !issuing.equals(str(dna, "currency")) && a.dccChoice == null) {
            JsonElement choice = parsed(req.get("redirectRequestData"));
            if (choice != null && a.redirectAsked) {
                a.dccChoice = choice.isJsonObject() && choice.getAsJsonObject().has("currencyChoice")
                        ? str(choice.getAsJsonObject(), "currencyChoice") : choice.toString();
            } else {
                a.redirectAsked = true;
                a.cardCurrency = issuing;
                return wrap(obj("_type", "V4/RedirectRequest", "redirectUrl", base + "/dcc?id=" + a.id));
            }
        }
        // 2. strong authentication (3-D Secure) for the test cards that ask for it
        if (status.endsWith("WithStrongAuthentication") && !a.authenticated) {
            if (parsed(req.get("instructionResult")) != null && a.authAsked) {
                a.authenticated = true;
            } else {
                a.authAsked = true;
                return wrap(authentication(a, base));
            }
        }
        // 3. the outcome the card's status gives
        if (status.startsWith("refused")) {
            session.refusals++;
            if (session.refusals >= MAX_REFUSALS) throw tooManyRefusals();
            String code = detail != null && detail.matches("[A-Z]{2,5}_\\d{2,4}") ? detail : "ACQ_001";
            return wrap(paymentAnswer(a, req, new String[]{code, "payment refused", "", detail != null ? detail : status}));
        }
        JsonObject response = wrap(paymentAnswer(a, req, null));
        a.paid = response;
        if (a.dccChoice != null) response.add("_reserved",
                GSON.toJsonTree(Map.of("receipt", Map.of("display", true, "url", base + "/receipt?id=" + a.id))));
        return response;
    }

    private static WsError tooManyRefusals() {
        return new WsError("PSP_099", "too many attempts", "", "the payment was refused " + MAX_REFUSALS + " times");
    }

    /** The form token: two lower-case hex characters, then the Base64 of the DNA JSON. */
    static JsonObject readDna(String formToken) throws WsError {
        if (formToken.length() < 3 || !formToken.substring(0, 2).matches("[0-9a-f]{2}"))
            throw malformed("formToken is malformed");
        JsonObject dna;
        try {
            String json = new String(Base64.getDecoder().decode(formToken.substring(2)), StandardCharsets.UTF_8);
            dna = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw malformed("formToken does not hold a Base64 DNA JSON");
        }
        for (String key : new String[]{"amount", "currency", "mode", "cards"})
            if (!dna.has(key)) throw malformed("the DNA has no " + key);
        return dna;
    }

    /** The card of the request: the form's own values, or the saved card that paymentMethodToken names. */
    static Card readCard(JsonObject dna, JsonObject form) throws WsError {
        Card c = new Card();
        c.token = str(form, "paymentMethodToken");
        c.brand = str(form, "brand");
        JsonObject saved = null;
        String expiry;
        if (c.token != null) {
            JsonObject tokens = dna.has("tokens") ? dna.getAsJsonObject("tokens") : new JsonObject();
            JsonArray list = tokens.has("cards") ? tokens.getAsJsonArray("cards") : new JsonArray();
            for (JsonElement t : list)
                if (c.token.equals(str(t.getAsJsonObject(), "token"))) saved = t.getAsJsonObject();
            if (saved == null) throw malformed("paymentMethodToken is not a token of this formToken");
            if (c.brand == null) c.brand = str(saved, "brand");
            c.pan = fieldValue(saved, "pan");
            expiry = fieldValue(saved, "expiryDate");
        } else {
            c.pan = str(form, "pan");
            expiry = str(form, "expiryDate");
        }
        if (c.pan == null || c.pan.isBlank()) throw badField("missing value", "pan");
        c.pan = c.pan.replace(" ", "");
        c.masked = saved != null && !c.pan.matches("\\d+");
        if (!c.masked && !luhn(c.pan)) throw badField("invalid card number", "pan");

        if (expiry == null || expiry.isBlank()) throw badField("missing value", "expiryDate");
        try {
            String[] mmyy = expiry.trim().split("/");
            int year = Integer.parseInt(mmyy[1]);
            c.expiry = YearMonth.of(mmyy[1].length() == 2 ? 2000 + year : year, Integer.parseInt(mmyy[0]));
        } catch (RuntimeException e) {
            throw badField("invalid expiry date", "expiryDate");
        }
        if (c.expiry.isBefore(YearMonth.now())) throw badField("expired card", "expiryDate");

        boolean amex = "AMEX".equalsIgnoreCase(c.brand) || c.pan.startsWith("34") || c.pan.startsWith("37");
        String cvv = str(form, "securityCode");
        if (cvv != null && !cvv.matches(amex ? "\\d{4}" : "\\d{3}")) throw badField("invalid security code", "securityCode");
        if (cvv == null && securityCodeRequired(dna, c.brand, saved)) throw badField("missing value", "securityCode");
        return c;
    }

    /** The securityCode field as the DNA sets it for this card: token fields first, then copyFrom up to DEFAULT. */
    static boolean securityCodeRequired(JsonObject dna, String brand, JsonObject saved) {
        JsonObject cards = dna.getAsJsonObject("cards");
        String name = brand != null && cards.has(brand) ? brand : "DEFAULT";
        JsonObject field = saved != null ? field(saved, "securityCode") : null;
        for (int depth = 0; field == null && name != null && cards.has(name) && depth < 10; depth++) {
            JsonObject card = cards.getAsJsonObject(name);
            field = field(card, "securityCode");
            name = str(card, "copyFrom") == null ? null : str(card, "copyFrom").replace("cards.", "");
        }
        return field != null && "true".equals(str(field, "required")) && !"true".equals(str(field, "hidden"));
    }

    static boolean luhn(String pan) {
        if (!pan.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private JsonObject testCard(String pan) {
        try {
            JsonObject file = JsonParser.parseString(Files.readString(testCards)).getAsJsonObject();
            for (JsonElement brand : file.getAsJsonArray("cards"))
                for (JsonElement card : brand.getAsJsonObject().getAsJsonArray("cards"))
                    if (pan.equals(str(card.getAsJsonObject(), "pan").replace(" ", ""))) return card.getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            System.err.println("test cards not read from " + testCards + ": " + e);
        }
        return null;
    }

    private JsonObject paymentAnswer(Attempt a, JsonObject req, String[] refused) {
        JsonObject dna = a.dna;
        JsonObject card = obj("pan", mask(a.card.pan), "effectiveBrand", a.card.brand == null ? "" : a.card.brand);
        card.addProperty("expiryMonth", a.card.expiry.getMonthValue());
        card.addProperty("expiryYear", a.card.expiry.getYear());
        String installments = str(req.getAsJsonObject("paymentForm"), "installmentNumber");
        if (installments != null) card.addProperty("installmentNumber", installments);
        JsonObject details = new JsonObject();
        details.add("cardDetails", card);

        JsonObject tx = obj("_type", "V4/PaymentTransaction", "uuid", UUID.randomUUID().toString().replace("-", ""));
        tx.add("amount", dna.get("amount"));
        tx.add("currency", dna.get("currency"));
        tx.addProperty("status", refused == null ? "PAID" : "UNPAID");
        tx.addProperty("detailedStatus", refused == null ? "AUTHORISED" : "REFUSED");
        tx.addProperty("paymentMethodType", "CARD");
        if (a.card.token != null) tx.addProperty("paymentMethodToken", a.card.token);
        if (a.dccChoice != null) tx.addProperty("currencyChoice", a.dccChoice);
        String[] errorKeys = {"errorCode", "errorMessage", "detailedErrorCode", "detailedErrorMessage"};
        for (int i = 0; refused != null && i < errorKeys.length; i++) tx.addProperty(errorKeys[i], refused[i]);
        tx.add("transactionDetails", details);
        JsonArray txs = new JsonArray();
        txs.add(tx);

        JsonObject order = new JsonObject();
        order.add("orderTotalAmount", dna.get("amount"));
        order.add("orderCurrency", dna.get("currency"));
        order.addProperty("orderId", str(dna, "orderId"));
        order.addProperty("mode", str(dna, "mode"));
        JsonObject client = obj("_type", "V4/Payment", "shopName", str(dna, "shopName"));
        client.addProperty("orderStatus", refused == null ? "PAID" : "UNPAID");
        client.addProperty("orderCycle", refused == null ? "CLOSED" : "OPEN");
        client.addProperty("serverDate", Instant.now().toString());
        client.add("orderDetails", order);
        client.add("transactions", txs);

        JsonObject answer = obj("_type", "V4/ProcessPaymentAnswer", "hashAlgorithm", "sha256_hmac");
        // over the text the client hands on as kr-answer: Android's org.json writes "/" as "\/"
        answer.addProperty("hash", hmac(GSON.toJson(client).replace("/", "\\/")));
        answer.add("clientAnswer", client);
        return answer;
    }

    private JsonObject authentication(Attempt a, String base) {
        JsonObject target = obj("element", "IFRAME", "url", base + "/3ds?id=" + a.id);
        target.addProperty("visible", true);
        JsonObject value = obj("name", "CHALLENGE", "id", UUID.randomUUID().toString(), "instructionType", "THREEDS");
        value.add("target", target);
        JsonObject answer = obj("_type", "V4/AuthenticationResponseData", "id", str(value, "id"));
        answer.addProperty("operationSessionId", a.id);
        answer.addProperty("isTesting", "TEST".equals(str(a.dna, "mode")));
        answer.add("value", value);
        return answer;
    }

    private String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(hmacKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- pages of the DCC, 3DS and receipt steps

    private synchronized void page(HttpExchange ex, String step) throws IOException {
        String id = query(ex, "id");
        Attempt a = id == null ? null : attempts.get(id);
        boolean open = a != null && ("dcc".equals(step) ? a.redirectAsked : "3ds".equals(step) ? a.authAsked : a.paid != null);
        if (!open) {
            send(ex, 404, "text/plain", "no " + step + " step for id " + id);
            return;
        }
        String merchant = amount(a.dna.get("amount").getAsLong(), str(a.dna, "currency"));
        String html;
        if ("dcc".equals(step)) {
            html = "<h3>Currency offer</h3><p>Your card is issued in " + a.cardCurrency + ".</p>"
                    + "<p>MERCHANT_CURRENCY: " + merchant + "</p><p>CARD_CURRENCY: " + converted(a.dna, a.cardCurrency) + "</p>";
        } else if ("3ds".equals(step)) {
            html = "<h3>Card authentication</h3><p>" + esc(str(a.dna, "shopName")) + ": " + merchant + ", card "
                    + esc(mask(a.card.pan)) + "</p><p>Confirm this payment to your bank.</p>";
        } else {
            JsonObject tx = a.paid.getAsJsonObject("answer").getAsJsonObject("clientAnswer")
                    .getAsJsonArray("transactions").get(0).getAsJsonObject();
            html = "<h3>Receipt</h3><p>" + esc(str(a.dna, "shopName")) + ", order " + esc(str(a.dna, "orderId"))
                    + "</p><p>Paid " + ("CARD_CURRENCY".equals(a.dccChoice) ? converted(a.dna, a.cardCurrency) : merchant)
                    + " (choice: " + esc(a.dccChoice) + ") with " + esc(mask(a.card.pan))
                    + "</p><p>Transaction " + str(tx, "uuid") + "</p>";
        }
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>" + html + "</body></html>");
    }

    private static String converted(JsonObject dna, String to) {
        Double from = RATE_PER_EUR.get(str(dna, "currency")), rate = RATE_PER_EUR.get(to);
        if (from == null || rate == null) return "in " + to + " (no rate known)";
        BigDecimal major = BigDecimal.valueOf(dna.get("amount").getAsLong(), digits(str(dna, "currency")));
        BigDecimal value = major.multiply(BigDecimal.valueOf(rate / from)).setScale(digits(to), RoundingMode.HALF_UP);
        return value.toPlainString() + " " + to;
    }

    private static String amount(long minor, String currency) {
        return BigDecimal.valueOf(minor, digits(currency)).toPlainString() + " " + currency;
    }

    private static int digits(String currency) {
        try {
            return Math.max(Currency.getInstance(currency).getDefaultFractionDigits(), 0);
        } catch (RuntimeException e) {
            return 2;
        }
    }

    // ---------------------------------------------------------------- BIN-file server

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path file = files.resolve(name);
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "no " + file);
            return;
        }
        System.out.println("GET " + ex.getRequestURI().getPath() + " -> " + file);
        send(ex, 200, "application/json", Files.readString(file));
    }

    // ---------------------------------------------------------------- Sentry

    private void sentry(HttpExchange ex) throws IOException {
        // The project in the path and the X-Sentry-Auth key are not checked here, unlike Sentry,
        // which refuses an envelope without a valid key.
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        byte[] body = in.readAllBytes();
        int[] pos = {0};
        JsonObject header = JsonParser.parseString(line(body, pos)).getAsJsonObject();
        String eventId = str(header, "event_id");
        Files.createDirectories(sentryOut);
        while (pos[0] < body.length) {
            String itemHeader = line(body, pos);
            if (itemHeader.isBlank()) continue;
            JsonObject item = JsonParser.parseString(itemHeader).getAsJsonObject();
            byte[] payload;
            if (item.has("length")) {
                int length = item.get("length").getAsInt();
                payload = Arrays.copyOfRange(body, pos[0], pos[0] + length);
                pos[0] += length;
                if (pos[0] < body.length && body[pos[0]] == '\n') pos[0]++;
            } else {
                payload = line(body, pos).getBytes(StandardCharsets.UTF_8);
            }
            // Items other than events, such as sessions or attachments, are dropped here; Sentry
            // keeps them.
            if (!"event".equals(str(item, "type"))) continue;
            JsonObject event = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
            String id = event.has("event_id") ? str(event, "event_id") : eventId;
            Path file = sentryOut.resolve(System.currentTimeMillis() + "-" + eventCount.incrementAndGet() + "-" + id + ".json");
            Files.write(file, payload);
            System.out.println("Sentry event " + id + " -> " + file);
        }
        send(ex, 200, "application/json", GSON.toJson(obj("id", eventId == null ? "" : eventId)));
    }

    private static String line(byte[] body, int[] pos) {
        int start = pos[0], end = start;
        while (end < body.length && body[end] != '\n') end++;
        pos[0] = end + 1;
        return new String(body, start, end - start, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- small helpers

    private static JsonObject wrap(JsonObject answer) {
        JsonObject response = new JsonObject();
        response.add("answer", answer);
        return response;
    }

    static JsonObject obj(String... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) o.addProperty(keyValues[i], keyValues[i + 1]);
        return o;
    }

    /** A string or other primitive value as text; null when absent, JSON null or not a primitive. */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static JsonObject field(JsonObject card, String name) {
        JsonElement fields = card.get("fields");
        JsonElement f = fields != null && fields.isJsonObject() ? fields.getAsJsonObject().get(name) : null;
        return f != null && f.isJsonObject() ? f.getAsJsonObject() : null;
    }

    static String fieldValue(JsonObject card, String name) {
        return str(field(card, name), "value");
    }

    /** instructionResult and redirectRequestData may come as a JSON value or as JSON in a string. */
    static JsonElement parsed(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            if (s.isBlank()) return null;
            try {
                return JsonParser.parseString(s);
            } catch (RuntimeException notJson) {
                return e;
            }
        }
        return e;
    }

    static String mask(String pan) {
        return pan.length() < 10 ? pan : pan.substring(0, 6) + "X".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String part : q.split("&")) {
            String[] kv = part.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}

/*
 * Stand-in for the forex bank's backend server, which can't be had here. A small JSON:API server
 * on 127.0.0.1 (com.sun.net.httpserver, nothing else) that serves the calls of the app's
 * ForexBackendAPI over an in-memory data set: products, countries, markets, rates, rounding,
 * stores, compatibility, content, checkout flows, reservations, orders, KYC and citizenships are
 * computed from what is asked. BankID (start, poll, token) and the card payment (register, sale)
 * are plain stand-ins of those services. /admin calls let tests shift rates, read the state,
 * choose the BankID test person or exit code, set the compatibility and reset.
 *
 * Run: java stubs/standin/backend/BackendServer.java [port]   (8089 by default, 0 = a free port)
 * In a test: BackendServer backend = BackendServer.start(0);
 *            System.setProperty("forexbank.backend.url", backend.url());
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Currency;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class BackendServer {

    // ---- Data set ----

    static final List<String> LANGS = Arrays.asList("en", "sv", "da", "no", "fi");
    static final double SPREAD = 0.03;

    /** Currency, flag, SEK per unit, denominations, markets that sell it online. */
    static final String[][] PRODUCTS = {
        {"EUR", "eu", "11.50", "5 10 20 50 100 200 500", "swe dnk nor"},
        {"USD", "us", "10.60", "1 5 10 20 50 100", "swe dnk nor fin"},
        {"GBP", "gb", "13.40", "5 10 20 50", "swe dnk nor fin"},
        {"DKK", "dk", "1.542", "50 100 200 500 1000", "swe nor fin"},
        {"NOK", "no", "0.985", "50 100 200 500 1000", "swe dnk fin"},
        {"SEK", "se", "1", "20 50 100 200 500 1000", "dnk nor fin"},
        {"CHF", "ch", "12.10", "10 20 50 100 200", "swe dnk nor fin"},
        {"THB", "th", "0.305", "20 50 100 500 1000", "swe dnk nor fin"},
        {"JPY", "jp", "0.0715", "1000 5000 10000", "swe"},
        {"CAD", "ca", "7.75", "5 10 20 50 100", "swe nor"}};

    /** ISO3, flag, currencies (the first one primary), price level against the euro area. */
    static final String[][] COUNTRIES = {
        {"SWE", "se", "SEK", "1.0"}, {"DNK", "dk", "DKK EUR", "1.2"}, {"NOR", "no", "NOK", "1.3"},
        {"FIN", "fi", "EUR", "1.1"}, {"EUZ", "eu", "EUR", "1.0"}, {"ESP", "es", "EUR", "0.8"},
        {"FRA", "fr", "EUR", "1.05"}, {"DEU", "de", "EUR", "1.0"}, {"ITA", "it", "EUR", "0.95"},
        {"GRC", "gr", "EUR", "0.75"}, {"PRT", "pt", "EUR", "0.7"}, {"AUT", "at", "EUR", "1.0"},
        {"NLD", "nl", "EUR", "1.05"}, {"HRV", "hr", "EUR", "0.7"}, {"GBR", "gb", "GBP", "1.15"},
        {"USA", "us", "USD", "1.2"}, {"CHE", "ch", "CHF", "1.5"}, {"THA", "th", "THB USD", "0.4"},
        {"JPN", "jp", "JPY", "0.8"}, {"CAN", "ca", "CAD USD", "1.0"}};
    static final String[] EUROZONE = {"Eurozone", "Euroområdet", "Euroområdet", "Eurosonen", "Euroalue"};

    /** Price estimates: category and range in the euro area in EUR, scaled by the price level. */
    static final String[][] ESTIMATES = {{"restaurant", "10", "25"}, {"taxi", "8", "20"}, {"drink", "3", "7"}, {"cafe", "2", "5"}};

    /** Market, home currency, min order, max order, max reservation, popular products, phone prefix. */
    static final String[][] MARKETS = {
        {"SWE", "SEK", "500", "25000", "50000", "EUR USD GBP DKK NOK THB CHF JPY", "+46"},
        {"DNK", "DKK", "350", "17500", "35000", "EUR USD GBP SEK NOK THB CHF", "+45"},
        {"NOR", "NOK", "500", "25000", "50000", "EUR USD GBP SEK DKK THB CHF", "+47"},
        {"FIN", "EUR", "50", "2500", "5000", "USD SEK GBP NOK DKK THB CHF", "+358"}};

    /**
     * Market, name, street, postal code, locality, latitude, longitude, flags: R pickup point for
     * reservations, O for online purchases, D pickup date required, A airport hours.
     */
    static final String[][] STORES = {
        {"SWE", "Stockholm Centralstation", "Centralplan 15", "111 20", "Stockholm", "59.3303", "18.0586", "RO"},
        {"SWE", "Arlanda Terminal 5", "Terminal 5", "190 45", "Stockholm-Arlanda", "59.6498", "17.9238", "RDA"},
        {"SWE", "Göteborg Nordstan", "Nordstadstorget 1", "411 05", "Göteborg", "57.7089", "11.9690", "RO"},
        {"SWE", "Malmö Triangeln", "Triangeln 1", "211 43", "Malmö", "55.5940", "13.0000", "RO"},
        {"SWE", "Uppsala Forumgallerian", "Bredgränd 14", "753 20", "Uppsala", "59.8586", "17.6389", "O"},
        {"DNK", "København Hovedbanegård", "Bernstorffsgade 16", "1577", "København V", "55.6726", "12.5646", "RO"},
        {"DNK", "Københavns Lufthavn", "Lufthavnsboulevarden 6", "2770", "Kastrup", "55.6180", "12.6508", "RDA"},
        {"DNK", "Aarhus Banegård", "Banegårdspladsen 1", "8000", "Aarhus C", "56.1500", "10.2040", "RO"},
        {"DNK", "Odense Banegård", "Østre Stationsvej 27", "5000", "Odense C", "55.4017", "10.3870", "R"},
        {"NOR", "Oslo Sentralstasjon", "Jernbanetorget 1", "0154", "Oslo", "59.9111", "10.7528", "RO"},
        {"NOR", "Oslo Lufthavn Gardermoen", "Edvard Munchs veg", "2061", "Gardermoen", "60.1939", "11.1004", "RDA"},
        {"NOR", "Bergen Storsenter", "Strømgaten 8", "5015", "Bergen", "60.3889", "5.3325", "RO"},
        {"NOR", "Trondheim Torg", "Kongens gate 9", "7013", "Trondheim", "63.4305", "10.3951", "R"},
        {"FIN", "Helsinki Rautatieasema", "Kaivokatu 1", "00100", "Helsinki", "60.1719", "24.9414", "RO"},
        {"FIN", "Helsinki-Vantaa", "Lentoasemantie 1", "01530", "Vantaa", "60.3172", "24.9633", "RDA"},
        {"FIN", "Tampere Koskikeskus", "Hatanpään valtatie 1", "33100", "Tampere", "61.4945", "23.7640", "RO"},
        {"FIN", "Turku Hansa", "Yliopistonkatu 20", "20100", "Turku", "60.4518", "22.2666", "R"}};
    static final String[] DAYS = {"MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"};
    static final String[] CHRISTMAS_EVE = {"Christmas Eve", "Julafton", "Juleaften", "Julaften", "Jouluaatto"};

    /** Checkout states: key, child states, deliveryMethod or paymentMethod name, title in LANGS order. */
    static final String[][] STATES = {
        {"deliveryStore", "paymentStore paymentCard", "Store", "Pick up in store", "Hämta i butik", "Hent i butik", "Hent i butikk", "Nouto myymälästä"},
        {"deliveryPostal", "paymentCard", "Postal", "Registered mail", "Rekommenderat brev", "Anbefalet brev", "Rekommandert brev", "Kirjattu kirje"},
        {"paymentStore", "", "Store", "Pay in store", "Betala i butik", "Betal i butikken", "Betal i butikken", "Maksa myymälässä"},
        {"paymentCard", "", "Card", "Pay by card", "Betala med kort", "Betal med kort", "Betal med kort", "Maksa kortilla"}};
    static final double POSTAL_FEE = 49;

    /** Content attribute paths (* = both pickUpWithDate and pickUpWithoutDate), English and Swedish. */
    static final String[][] CONTENT = {
        {"postalDescription", "Sent to your registered address within two working days.", "Skickas till din folkbokföringsadress inom två arbetsdagar."},
        {"orderContent.pickUpWithDate.title", "Your currency is ready on the day you chose", "Din valuta är klar den dag du valde"},
        {"orderContent.pickUpWithoutDate.title", "Your currency is ready in two working days", "Din valuta är klar om två arbetsdagar"},
        {"orderContent.*.preamble", "Bring your ID and the order number.", "Ta med legitimation och ordernumret."},
        {"orderContent.*.postOrderInfo", "A receipt has been sent to your e-mail.", "Ett kvitto har skickats till din e-post."},
        {"reservationContent.pickUpWithDate.title", "Your reservation is ready on the day you chose", "Din reservation är klar den dag du valde"},
        {"reservationContent.pickUpWithoutDate.title", "Your reservation is ready tomorrow", "Din reservation är klar i morgon"},
        {"reservationContent.*.preamble", "Pay for and collect your currency in the store.", "Betala och hämta din valuta i butiken."},
        {"reservationContent.*.postOrderInfo", "We keep it for three days.", "Vi sparar den i tre dagar."}};

    /** The KYC form: each question's text, then its alternatives, in English and Swedish. */
    static final String[][][] KYC = {
        {{"What is the purpose of the exchange?", "Vad är syftet med växlingen?"},
            {"Travel", "Resa"}, {"Gift", "Gåva"}, {"Business", "Affärer"}, {"Other", "Annat"}},
        {{"Where does the money come from?", "Var kommer pengarna ifrån?"},
            {"Salary or pension", "Lön eller pension"}, {"Savings", "Sparande"}, {"Sale of property", "Försäljning av egendom"}},
        {{"Are you exchanging on behalf of someone else?", "Växlar du för någon annans räkning?"}, {"No", "Nej"}, {"Yes", "Ja"}}};
    static final String KYC_FORM = "CS-1";

    /** BankID test persons: personal number, name, street, postal code, city, exit code. */
    static final String[][] PERSONS = {
        {"199001011239", "Anna Andersson", "Storgatan 1", "111 22", "Stockholm", ""},
        {"201201011232", "Kalle Ung", "Lillgatan 2", "211 43", "Malmö", "EXIT_CODE_118"},
        {"196001011235", "Nils Okänd", "", "", "", "EXIT_CODE_105"}};
    static final String QR_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg==";
    static final byte[] SECRET = "forexbank-standin-secret".getBytes(StandardCharsets.UTF_8);
    static final long TOKEN_SECONDS = 30 * 60;
    static final String JSON_API = "application/vnd.api+json";
    static final Pattern ID_PATH = Pattern.compile("/v1/(exchangeRates|bankid/orders|bankid/tokens|payments(?=/[^/]+/))/([^/]+)(/.*)?");

    // ---- State ----

    final Map<String, Double> shifts = new LinkedHashMap<>();
    final Map<String, Long> updated = new LinkedHashMap<>();
    final Map<String, Integer> compatibility = new LinkedHashMap<>();
    final Map<String, Object> reservations = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> payments = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> bankIdOrders = new LinkedHashMap<>();
    final Map<String, String> kycHashes = new LinkedHashMap<>();
    final Set<String> kycAsked = new HashSet<>();
    final Map<String, Object> citizenships = new LinkedHashMap<>();
    String person;
    String exitCode;
    String bankIdStatus;
    int seq;
    HttpServer http;

    synchronized void reset() {
        for (Map<?, ?> map : Arrays.<Map<?, ?>>asList(shifts, updated, compatibility, reservations, orders, payments, bankIdOrders,
            kycHashes, citizenships)) map.clear();
        kycAsked.clear();
        for (String[] market : MARKETS) updated.put(market[0], Instant.now().getEpochSecond());
        compatibility.put("Android|2.4-production", 1);
        person = PERSONS[0][0];
        exitCode = null;
        bankIdStatus = "complete";
        seq = 0;
    }

    // ---- Start and stop ----

    /** Starts on 127.0.0.1 at port (0 = a free one). */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        server.reset();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    /** The base URL, for the setting forexbank.backend.url. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Forex backend stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) in.write(buffer, 0, n);
        String query = exchange.getRequestURI().getRawQuery();
        Reply reply = call(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query),
            exchange.getRequestHeaders().getFirst("Authorization"), in.toString("UTF-8"));
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        if (reply.type != null) exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (out.length == 0) exchange.getResponseHeaders().set("Content-Length", "0");
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    // ---- Calls ----

    /** An HTTP reply: status, content type (null when empty) and body. */
    public static final class Reply {
        public final int status;
        public final String type;
        public final String body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** A call failing with an HTTP status and a JSON:API error code. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String title) {
            super(title);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * Answers one call as over HTTP: method, raw path and query, Authorization header (or null) and
     * body. Tests may call it directly, e.g. call("POST", "/admin/rates?market=SWE&factor=1.02", null, "").
     */
    public synchronized Reply call(String method, String uri, String auth, String body) {
        String path = uri.replaceFirst("\\?.*", "");
        Map<String, String> q = new LinkedHashMap<>();
        try {
            if (uri.contains("?")) for (String pair : uri.substring(uri.indexOf('?') + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) q.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            Matcher id = ID_PATH.matcher(path);
            String route = method + " " + (id.matches() ? "/v1/" + id.group(1) + "/{}" + (id.group(3) == null ? "" : id.group(3)) : path);
            Object reply = route(route, id.matches() ? id.group(2) : null, q, auth, parse(body));
            return reply instanceof Reply ? (Reply) reply
                : new Reply(method.equals("POST") && !path.startsWith("/admin") ? 201 : 200, JSON_API, json(reply));
        } catch (Fail f) {
            return new Reply(f.status, JSON_API, json(m("errors", l(m("status", String.valueOf(f.status), "code", f.code,
                "title", f.getMessage(), "detail", f.getMessage() + " (" + method + " " + path + ")")))));
        } catch (RuntimeException | IOException e) {
            return new Reply(400, JSON_API, json(m("errors", l(m("status", "400", "code", "BAD_REQUEST", "title", "Bad request",
                "detail", String.valueOf(e))))));
        }
    }

    private Object route(String route, String id, Map<String, String> q, String auth, Object body) {
        switch (route) {
            case "GET /generate_204": return new Reply(204, null, "");
            case "GET /gdpr": return new Reply(200, "text/html; charset=utf-8", "<html><body><h1>Personal data</h1><p>"
                + market(q)[0] + " " + lang(q) + "</p></body></html>");
            case "GET /v1/products": return products(lang(q), included(q, "countries"));
            case "GET /v1/markets": return markets(q);
            case "GET /v1/priceCategories": return priceCategories(market(q), q);
            case "GET /v1/exchangeRates/{}/rounded": return rounded(id, q);
            case "GET /v1/stores": return stores(q);
            case "GET /v1/compatibility": return compatibility(q);
            case "GET /v1/content": return content(market(q), lang(q));
            case "GET /v1/checkoutFlows": return doc(l(checkoutFlow(market(q))), null);
            case "POST /v1/reservations": return reservation(resource(body));
            case "POST /v1/bankid/orders": return startBankId();
            case "GET /v1/bankid/orders/{}": return pollBankId(id);
            case "GET /v1/bankid/tokens/{}": return token(id);
            case "GET /v1/customer": return customer(claims(auth));
            case "POST /v1/customer/citizenships": return citizenships(claims(auth), resource(body));
            case "GET /v1/kyc/questionForms": return kycForms(claims(auth), lang(q));
            case "POST /v1/kyc/answers": return kycAnswers(claims(auth), body);
            case "GET /v1/countries": claims(auth); return allCountries(lang(q));
            case "POST /v1/orders": return order(claims(auth), resource(body));
            case "POST /v1/payments/register": return register(claims(auth), resource(body));
            // The terminal page takes no card details and only links on to the redirectUrl given
            // at registration, whereas a real card terminal collects and authorises the card
            // before it sends the customer back.
            case "GET /v1/payments/{}/terminal": return new Reply(200, "text/html; charset=utf-8", "<html><body><p>Card payment stand-in for order "
                + payment(id).get("orderId") + "</p><a href=\"" + payment(id).get("redirectUrl") + "\">Continue</a></body></html>");
            case "POST /v1/payments/{}/sale": return sale(id);
            case "GET /admin/state":
            case "POST /admin/state": return state();
            case "POST /admin/rates": return shiftRates(q);
            case "POST /admin/bankid": return chooseBankId(q);
            case "POST /admin/compatibility":
                compatibility.put(q.get("platform") + "|" + q.get("version"), Integer.valueOf(q.get("status")));
                return compatibility;
            case "POST /admin/reset": reset(); return state();
            default: throw new Fail(404, "NOT_FOUND", "No such call");
        }
    }

    // ---- Catalogue ----

    static String lang(Map<String, String> q) {
        return LANGS.contains(q.get("language")) ? q.get("language") : "en";
    }

    static String[] market(Map<String, String> q) {
        return market(q.get("market"));
    }

    static String[] market(Object code) {
        for (String[] market : MARKETS) if (market[0].equals(code)) return market;
        throw new Fail(404, "UNKNOWN_MARKET", "Unknown market " + code);
    }

    static String[] product(String code) {
        for (String[] product : PRODUCTS) if (product[0].equals(code)) return product;
        throw new Fail(404, "UNKNOWN_CURRENCY", "Unknown currency " + code);
    }

    static boolean included(Map<String, String> q, String relationship) {
        return Arrays.asList(String.valueOf(q.get("include")).split(",")).contains(relationship);
    }

    static String currencyName(String code, String lang) {
        String name = Currency.getInstance(code).getDisplayName(new Locale(lang));
        return name.substring(0, 1).toUpperCase(new Locale(lang)) + name.substring(1);
    }

    static Map<String, Object> productResource(String[] product, String lang) {
        Map<String, Object> online = m();
        Map<String, Object> names = m();
        List<Object> denominations = l();
        for (String[] market : MARKETS) online.put(market[0].toLowerCase(Locale.ROOT), product[4].contains(market[0].toLowerCase(Locale.ROOT)));
        for (String language : LANGS) names.put(language, currencyName(product[0], language));
        for (String d : product[3].split(" ")) denominations.add(Integer.valueOf(d));
        return res("product", product[0], m("availableForOnlinePurchase", online, "currencyCode", product[0], "flagCode", product[1],
            "name", currencyName(product[0], lang), "names", names, "denominations", denominations));
    }

    static Map<String, Object> countryResource(String[] country, String lang) {
        Map<String, Object> estimates = m();
        String local = country[2].split(" ")[0];
        double scale = Double.parseDouble(country[3]) * mid(product("EUR")) / mid(product(local));
        for (String[] e : ESTIMATES)
            estimates.put(e[0], m("lowerLimit", nice(Double.parseDouble(e[1]) * scale), "upperLimit", nice(Double.parseDouble(e[2]) * scale)));
        List<Object> links = l();
        for (String code : country[2].split(" ")) links.add(m("type", "product", "id", code, "meta", m("isPrimary", code.equals(local))));
        return rel(res("country", country[0], m("countryCode", country[0], "flagCode", country[1], "name", country[0].equals("EUZ")
            ? EUROZONE[LANGS.indexOf(lang)] : new Locale("", country[1].toUpperCase(Locale.ROOT)).getDisplayCountry(new Locale(lang)),
            "priceEstimates", estimates)), "products", links);
    }

    /** Products with their countries; each country's product links say whether it is the primary currency. */
    static Object products(String lang, boolean withCountries) {
        List<Object> data = l();
        List<Object> included = l();
        for (String[] product : PRODUCTS) {
            List<Object> links = l();
            for (String[] country : COUNTRIES)
                if (Arrays.asList(country[2].split(" ")).contains(product[0])) links.add(m("type", "country", "id", country[0]));
            data.add(rel(productResource(product, lang), "countries", links));
        }
        if (withCountries) for (String[] country : COUNTRIES) included.add(countryResource(country, lang));
        return doc(data, included);
    }

    /** Markets with their limits and popular products, ranked. */
    static Object markets(Map<String, String> q) {
        List<Object> data = l();
        Map<String, Object> included = m();
        for (String[] market : q.containsKey("market") ? new String[][] {market(q)} : MARKETS) {
            List<Object> links = l();
            String[] popular = market[5].split(" ");
            for (int i = 0; i < popular.length; i++) {
                links.add(m("type", "product", "id", popular[i], "meta", m("popularityRank", i + 1)));
                included.put(popular[i], productResource(product(popular[i]), lang(q)));
            }
            data.add(rel(res("currencyMarket", market[0], m("countryCode", market[0],
                "minimumOrderValue", m("amount", Double.valueOf(market[2]), "currencyCode", market[1]),
                "maximumOrderValue", m("amount", Double.valueOf(market[3]), "currencyCode", market[1]),
                "maximumReservationValue", m("amount", Double.valueOf(market[4]), "currencyCode", market[1]))), "popularProducts", links));
        }
        return doc(data, included(q, "popularProducts") ? l(included.values().toArray()) : null);
    }

    // ---- Rates ----

    static double mid(String[] product) {
        return Double.parseDouble(product[2]);
    }

    /** Rate id MARKET-SOURCE-TARGET, one side the home currency: source units per target unit, around the mid. */
    double rate(String id) {
        String[] part = id.split("-");
        String[] market = market(part[0]);
        boolean buying = part.length == 3 && part[1].equals(market[1]);
        String foreign = buying ? part[2] : part[1];
        if (part.length != 3 || foreign.equals(market[1]) || !buying && !part[2].equals(market[1]))
            throw new Fail(404, "UNKNOWN_RATE", "Unknown exchange rate " + id);
        Double shift = shifts.get(market[0] + foreign);
        double mid = mid(product(foreign)) / mid(product(market[1])) * (shift == null ? 1 : shift);
        return round(buying ? mid * (1 + SPREAD) : 1 / (mid * (1 - SPREAD)), 6);
    }

    Map<String, Object> rateResource(String id) {
        String[] part = id.split("-");
        return res("exchangeRate", id, m("rate", rate(id), "sourceCurrencyCode", part[1], "targetCurrencyCode", part[2]));
    }

    /** The market's price category: with fields=timeStamp only its time, else its buying and selling rates. */
    Object priceCategories(String[] market, Map<String, String> q) {
        Map<String, Object> category = res("priceCategory", market[0] + "-" + market[1], m("timeStamp", rfc3339(updated.get(market[0]))));
        List<Object> included = l();
        if (!"timeStamp".equals(q.get("fields"))) {
            map(category.get("attributes")).put("currencyCode", market[1]);
            map(category.get("attributes")).put("countryCode", market[0]);
            List<Object> from = l();
            List<Object> to = l();
            for (String[] product : PRODUCTS) {
                if (product[0].equals(market[1])) continue;
                String buy = market[0] + "-" + market[1] + "-" + product[0];
                String sell = market[0] + "-" + product[0] + "-" + market[1];
                from.add(m("type", "exchangeRate", "id", buy));
                to.add(m("type", "exchangeRate", "id", sell));
                if (included(q, "fromSourceExchangeRates")) included.add(rateResource(buy));
                if (included(q, "toSourceExchangeRates")) included.add(rateResource(sell));
            }
            rel(rel(category, "fromSourceExchangeRates", from), "toSourceExchangeRates", to);
        }
        return doc(l(category), included);
    }

    /** For amount in the source currency: the target rounded to its smallest note, and what that costs. */
    Object rounded(String id, Map<String, String> q) {
        double amount = Double.parseDouble(q.get("amount"));
        if (amount < 0) throw new Fail(400, "VALIDATION", "Negative amount");
        double rate = rate(id);
        double note = Double.parseDouble(product(id.split("-")[2])[3].split(" ")[0]);
        double target = Math.round(amount / rate / note) * note;
        Map<String, Object> resource = rateResource(id);
        resource.put("meta", m("resultingSourceCurrencyAmount", round2(target * rate), "resultingTargetCurrencyAmount", target));
        return doc(resource, null);
    }

    /** market, factor, currency (else all) and time (else now): shifts the mids and sets the rates' time. */
    Object shiftRates(Map<String, String> q) {
        String[] market = market(q);
        for (String[] product : PRODUCTS)
            if (!q.containsKey("currency") || product[0].equals(q.get("currency"))) {
                Double shift = shifts.get(market[0] + product[0]);
                shifts.put(market[0] + product[0], (shift == null ? 1 : shift) * Double.parseDouble(q.containsKey("factor") ? q.get("factor") : "1"));
            }
        updated.put(market[0], q.containsKey("time") ? DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(q.get("time"), Instant::from).getEpochSecond()
            : Math.max(Instant.now().getEpochSecond(), updated.get(market[0]) + 1));
        q.put("include", "fromSourceExchangeRates,toSourceExchangeRates");
        return priceCategories(market, q);
    }

    // ---- Stores, compatibility, content, checkout ----

    /** Every store; with pickUpPoint=true the market's pickup points. */
    Object stores(Map<String, String> q) {
        List<Object> data = l();
        for (Object store : storeResources()) {
            Map<String, Object> s = map(map(store).get("attributes"));
            if (!"true".equals(q.get("pickUpPoint")) || s.get("market").equals(market(q)[0])
                && (s.get("pickUpPointForReservation").equals(true) || s.get("pickUpPointForOnlinePurchase").equals(true))) data.add(store);
        }
        return doc(data, null);
    }

    Map<String, Object> store(Object id) {
        for (Object store : storeResources()) if (map(store).get("id").equals(id)) return map(map(store).get("attributes"));
        throw new Fail(400, "INVALID_STORE", "Unknown store " + id);
    }

    /** Stores open 09-19 on weekdays and 10-16 on Saturdays, airports 05:30-22 every day; short hours on Christmas Eve. */
    List<Object> storeResources() {
        List<Object> data = l();
        LocalDate today = LocalDate.now();
        Map<String, Object> eve = m("day", 24, "month", 12, "year", today.getYear() + (today.getDayOfYear() > today.withDayOfMonth(24)
            .withMonth(12).getDayOfYear() ? 1 : 0));
        Map<String, Object> events = m();
        for (int i = 0; i < LANGS.size(); i++) events.put(LANGS.get(i), CHRISTMAS_EVE[i]);
        for (int i = 0; i < STORES.length; i++) {
            String[] s = STORES[i];
            boolean airport = s[7].contains("A");
            List<Object> periods = l();
            for (String day : DAYS) {
                boolean closed = !airport && day.equals("SUNDAY");
                boolean saturday = !airport && day.equals("SATURDAY");
                periods.add(m("day", day, "isClosed", closed, "openTime", closed ? null : airport ? "05:30" : saturday ? "10:00" : "09:00",
                    "closeTime", closed ? null : airport ? "22:00" : saturday ? "16:00" : "19:00"));
            }
            data.add(res("store", s[0] + "-" + (i + 1), m("locationName", s[1], "primaryPhone", market(s[0])[6] + " 10 " + (200 + i) + " 00 " + (10 + i),
                "latLng", m("latitude", Double.valueOf(s[5]), "longitude", Double.valueOf(s[6])), "regularHours", m("periods", periods),
                "specialHours", m("specialHourPeriods", l(m("startDate", eve, "endDate", eve, "isClosed", false,
                    "openTime", airport ? "05:30" : "10:00", "closeTime", airport ? "18:00" : "13:00", "localizedEvents", events))),
                "pickUpPointForReservation", s[7].contains("R"), "pickUpPointForOnlinePurchase", s[7].contains("O"),
                "pickUpDateRequired", s[7].contains("D"), "address", m("locality", s[4], "addressLines", l(s[2]), "postalCode", s[3]),
                "market", s[0])));
        }
        return data;
    }

    Object compatibility(Map<String, String> q) {
        boolean supported = Integer.valueOf(1).equals(compatibility.get(q.get("platform") + "|" + q.get("version")));
        return doc(res("compatibility", q.get("platform") + "-" + q.get("version"), m("status", supported ? 1 : 0,
            "description", supported ? "Supported" : "This version of the app is no longer supported. Please update the app.")), null);
    }

    static String text(String[] row, String lang) {
        return lang.equals("sv") ? row[2] : row[1];
    }

    Object content(String[] market, String lang) {
        Map<String, Object> attributes = m("gdprLink", m("url", url() + "gdpr?market=" + market[0] + "&language=" + lang));
        for (String[] row : CONTENT)
            for (Object key : row[0].contains("*") ? l(row[0].replace("*", "pickUpWithDate"), row[0].replace("*", "pickUpWithoutDate")) : l(row[0])) {
                Map<String, Object> node = attributes;
                String[] keys = key.toString().split("\\.");
                for (int i = 0; i < keys.length - 1; i++) {
                    if (!node.containsKey(keys[i])) node.put(keys[i], m());
                    node = map(node.get(keys[i]));
                }
                node.put(keys[keys.length - 1], text(row, lang));
            }
        return doc(res("content", market[0] + "-" + lang, attributes), null);
    }

    /** Store pickup in every market, postal delivery (card only) in SWE. */
    static Map<String, Object> checkoutFlow(String[] market) {
        boolean postal = market[0].equals("SWE");
        Map<String, Object> states = m("cart", m("childStates", postal ? l("deliveryStore", "deliveryPostal") : l("deliveryStore"), "metaInformation", m()));
        for (String[] state : STATES) {
            if (!postal && state[0].equals("deliveryPostal")) continue;
            Map<String, Object> title = m();
            for (int i = 0; i < LANGS.size(); i++) title.put(LANGS.get(i), state[3 + i]);
            Map<String, Object> meta = state[0].startsWith("delivery") ? m("deliveryMethod", state[2], "priceLevels",
                m("0", m("amount", state[0].equals("deliveryPostal") ? POSTAL_FEE : 0.0, "currencyCode", market[1]))) : m("paymentMethod", state[2]);
            meta.put("title", title);
            states.put(state[0], m("childStates", state[1].isEmpty() ? l() : l((Object[]) state[1].split(" ")), "metaInformation", meta));
        }
        return res("checkoutFlow", market[0], m("market", market[0], "states", states));
    }

    // ---- Reservations and orders ----

    /** Checks the customer and the line items (rates of the market, prices that still match); returns their sum. */
    double checkLines(Map<String, Object> request, String[] market) {
        Map<String, Object> customer = map(request.get("customer"));
        for (String field : new String[] {"name", "email", "phone"})
            if (customer == null || customer.get(field) == null || customer.get(field).toString().trim().isEmpty())
                throw new Fail(400, "VALIDATION", "Customer " + field + " is missing");
        List<?> items = (List<?>) request.get("lineItems");
        if (items == null || items.isEmpty()) throw new Fail(400, "VALIDATION", "No line items");
        double sum = 0;
        for (Object element : items) {
            Map<String, Object> item = map(element);
            String id = String.valueOf(item.get("exchangeRateId"));
            if (!id.startsWith(market[0] + "-")) throw new Fail(400, "UNKNOWN_RATE", "Rate " + id + " is not of market " + market[0]);
            double price = number(item.get("calculatedPrice"));
            if (number(item.get("amount")) <= 0) throw new Fail(400, "VALIDATION", "Amount must be positive");
            if (Math.abs(price - round2(number(item.get("amount")) * rate(id))) > 0.02)
                throw new Fail(400, "PRICE_CHANGED", "The price of " + id.split("-")[2] + " has changed");
            sum += price;
        }
        return round2(sum);
    }

    void checkStore(Map<String, Object> delivery, String[] market, String flag) {
        Map<String, Object> store = store(delivery.get("store") == null ? null : map(delivery.get("store")).get("id"));
        if (!store.get("market").equals(market[0]) || !store.get(flag).equals(true))
            throw new Fail(400, "INVALID_STORE", "The store is no pickup point of market " + market[0]);
        if (store.get("pickUpDateRequired").equals(true) && delivery.get("pickupDate") == null)
            throw new Fail(400, "DATE_REQUIRED", "The store needs a pickup date");
    }

    Object reservation(Map<String, Object> request) {
        String[] market = market(request.get("market"));
        double sum = checkLines(request, market);
        checkStore(map(request.get("delivery")), market, "pickUpPointForReservation");
        if (sum > Double.parseDouble(market[4])) throw new Fail(400, "LIMIT_EXCEEDED", "Above the maximum reservation value");
        String id = "R-" + ++seq;
        reservations.put(id, request);
        return doc(res("reservation", id, request), null);
    }

    /** A card order: delivery from the market's checkout flow, limits, and the KYC proof where forms were given. */
    Object order(Map<String, Object> claims, Map<String, Object> request) {
        String[] market = market(request.get("market"));
        double sum = checkLines(request, market);
        Map<String, Object> delivery = map(request.get("delivery"));
        Map<String, Object> states = map(map(checkoutFlow(market).get("attributes")).get("states"));
        Object method = delivery == null ? null : delivery.get("method");
        String state = null;
        for (Object key : (List<?>) map(states.get("cart")).get("childStates"))
            if (key.equals(method) || map(map(states.get(key)).get("metaInformation")).get("deliveryMethod").equals(method)) state = (String) key;
        if (state == null) throw new Fail(400, "INVALID_DELIVERY", "Unknown delivery method " + method);
        if (state.equals("deliveryStore")) checkStore(delivery, market, "pickUpPointForOnlinePurchase");
        Object payment = request.get("payment") == null ? null : map(request.get("payment")).get("method");
        if (!"Card".equals(payment) && !"paymentCard".equals(payment)) throw new Fail(400, "INVALID_PAYMENT", "Orders are paid by card");
        if (sum < Double.parseDouble(market[2])) throw new Fail(400, "BELOW_MINIMUM", "Below the minimum order value");
        if (sum > Double.parseDouble(market[3])) throw new Fail(400, "LIMIT_EXCEEDED", "Above the maximum order value");
        String sub = (String) claims.get("sub");
        Object proof = "".equals(request.get("kycProof")) ? null : request.get("kycProof");
        if (proof != null ? !proof.equals(kycHashes.get(sub)) : kycAsked.contains(sub) && !kycHashes.containsKey(sub))
            throw new Fail(400, "KYC_REQUIRED", "The KYC answers are missing or don't match");
        String id = "O-" + ++seq;
        Map<String, Object> stored = new LinkedHashMap<>(request);
        stored.put("status", "CREATED");
        orders.put(id, m("order", stored, "claims", claims, "sum", sum, "currency", market[1],
            "fee", map(map(map(map(states.get(state)).get("metaInformation")).get("priceLevels")).get("0")).get("amount")));
        return doc(res("order", id, stored), null);
    }

    // ---- BankID sign-in stand-in ----

    Object startBankId() {
        String id = "B-" + ++seq;
        String[] chosen = PERSONS[0];
        // The person who signs in is the one last chosen through /admin/bankid (the first test
        // person after reset), not the holder of a BankID, whereas BankID identifies whoever signs
        // the order in the BankID app.
        for (String[] p : PERSONS) if (p[0].equals(person)) chosen = p;
        bankIdOrders.put(id, m("polls", 0, "person", chosen, "exitCode", exitCode != null ? exitCode : chosen[5].isEmpty() ? null : chosen[5],
            "result", bankIdStatus));
        // Every order gets the same fixed QR_PNG string and an autoStartToken that is only a
        // random UUID and opens nothing. In BankID, by contrast, the QR code is animated, changing
        // each second, and the autoStartToken starts the BankID app for that order.
        return doc(res("createdOrder", id, m("qrCode", QR_PNG, "autoStartToken", UUID.randomUUID().toString(), "orderId", id)), null);
    }

    /** The first poll is pending, later ones complete (or failed, as /admin/bankid chose). */
    Object pollBankId(String id) {
        Map<String, Object> order = bankIdOrders.get(id);
        if (order == null) return doc(res("bankIdOrder", id, m("status", "failed", "hintCode", "noSuchOrder")), null);
        order.put("polls", (Integer) order.get("polls") + 1);
        boolean failed = "failed".equals(order.get("result"));
        // No one signs here: the first poll always answers pending, and every later poll answers
        // complete, or failed with userCancel when bankIdStatus was "failed" at start. A BankID
        // order stays pending until its user acts in the BankID app or the order times out.
        return doc(res("bankIdOrder", id, order.get("polls").equals(1) ? m("status", "pending", "hintCode", "outstandingTransaction")
            : m("status", failed ? "failed" : "complete", "hintCode", failed ? "userCancel" : "", "completionDataId", failed ? "" : "C-" + id)), null);
    }

    /** An HS256 JWT with the person's claims, exp in 30 minutes and expireDate (RFC 3339) at the same instant. */
    Object token(String completionId) {
        Map<String, Object> order = bankIdOrders.get(completionId.replaceFirst("^C-", ""));
        if (order == null || order.get("polls").equals(0) || order.get("polls").equals(1) || "failed".equals(order.get("result")))
            throw new Fail(404, "NOT_FOUND", "No completed sign-in " + completionId);
        String[] p = (String[]) order.get("person");
        long now = Instant.now().getEpochSecond();
        String unsigned = base64(json(m("alg", "HS256", "typ", "JWT"))) + "." + base64(json(m("sub", p[0], "name", p[1], "street", p[2],
            "zip", p[3], "city", p[4], "exitCode", order.get("exitCode"), "iat", now, "exp", now + TOKEN_SECONDS,
            "expireDate", rfc3339(now + TOKEN_SECONDS))));
        return doc(res("jwtToken", completionId, m("token", unsigned + "." + sign(unsigned))), null);
    }

    /** The claims of a valid, unexpired "Bearer" JWT that this server signed; 401 otherwise. */
    Map<String, Object> claims(String auth) {
        String[] part = auth == null ? new String[0] : auth.replaceFirst("^Bearer ", "").split("\\.");
        if (part.length == 3 && sign(part[0] + "." + part[1]).equals(part[2])) {
            Map<String, Object> claims = map(parse(new String(Base64.getUrlDecoder().decode(part[1]), StandardCharsets.UTF_8)));
            if (number(claims.get("exp")) > Instant.now().getEpochSecond()) return claims;
        }
        throw new Fail(401, "UNAUTHORIZED", "A valid sign-in token is needed");
    }

    Object customer(Map<String, Object> claims) {
        if (claims.get("exitCode") != null) throw new Fail(400, (String) claims.get("exitCode"), "The bank can't serve this customer online");
        return doc(res("customer", (String) claims.get("sub"), m("name", claims.get("name"), "address", m("street", claims.get("street"),
            "countryCode", "SWE", "city", claims.get("city"), "zipCode", claims.get("zip"), "addressType", "OFFICIAL"))), null);
    }

    /** person (a personal number of PERSONS), exitCode (empty = the person's own) and status (complete or failed). */
    Object chooseBankId(Map<String, String> q) {
        if (q.containsKey("person")) {
            person = null;
            for (String[] p : PERSONS) if (p[0].equals(q.get("person"))) person = p[0];
            if (person == null) throw new Fail(404, "NOT_FOUND", "No test person " + q.get("person"));
        }
        if (q.containsKey("exitCode")) exitCode = q.get("exitCode").isEmpty() ? null : q.get("exitCode");
        if (q.containsKey("status")) bankIdStatus = q.get("status");
        return m("person", person, "exitCode", exitCode, "status", bankIdStatus, "persons", PERSONS);
    }

    // ---- KYC, citizenships, countries ----

    /** The form, or none once this person's answers are stored. */
    Object kycForms(Map<String, Object> claims, String lang) {
        if (kycHashes.containsKey((String) claims.get("sub"))) return doc(l(), null);
        kycAsked.add((String) claims.get("sub"));
        List<Object> questions = l();
        for (int i = 0; i < KYC.length; i++) {
            List<Object> alternatives = l();
            for (int j = 1; j < KYC[i].length; j++) alternatives.add(m("id", j, "text", lang.equals("sv") ? KYC[i][j][1] : KYC[i][j][0]));
            questions.add(m("id", i + 1, "text", lang.equals("sv") ? KYC[i][0][1] : KYC[i][0][0], "alternatives", alternatives));
        }
        return doc(l(res("questionForm", KYC_FORM, m("questions", questions, "formId", KYC_FORM, "productId", "FX", "productType", "CounterService"))), null);
    }

    /** Every question answered with one of its alternatives gives the proof: SHA-256 of the person and the answers. */
    Object kycAnswers(Map<String, Object> claims, Object body) {
        Object data = body instanceof Map && map(body).containsKey("data") ? map(body).get("data") : body;
        StringBuilder proof = new StringBuilder(String.valueOf(claims.get("sub")));
        for (Object form : (List<?>) data) {
            Map<String, Object> answers = fields(form);
            if (!KYC_FORM.equals(answers.get("formId"))) throw new Fail(400, "VALIDATION", "Unknown form " + answers.get("formId"));
            int[] chosen = new int[KYC.length];
            for (Object element : (List<?>) answers.get("answers")) {
                int question = (int) number(map(element).get("questionId"));
                int alternative = (int) number(map(element).get("alternativeId"));
                if (question < 1 || question > KYC.length || alternative < 1 || alternative >= KYC[question - 1].length)
                    throw new Fail(400, "VALIDATION", "No alternative " + alternative + " for question " + question);
                chosen[question - 1] = alternative;
            }
            for (int c : chosen) if (c == 0) throw new Fail(400, "KYC_INCOMPLETE", "Every question must be answered");
            proof.append('|').append(KYC_FORM).append(Arrays.toString(chosen));
        }
        String hash = hex(digest(proof.toString()));
        kycHashes.put((String) claims.get("sub"), hash);
        return doc(res("kycHash", hash, m("hash", hash)), null);
    }

    Object citizenships(Map<String, Object> claims, Map<String, Object> request) {
        for (Object c : (List<?>) request.get("citizenships"))
            if (!String.valueOf(map(c).get("countryCode")).matches("[A-Za-z]{2,3}")) throw new Fail(400, "VALIDATION", "Bad country code");
        citizenships.put((String) claims.get("sub"), request.get("citizenships"));
        return doc(res("updateResponse", (String) claims.get("sub"), m("citizenships", request.get("citizenships"))), null);
    }

    /** Every ISO country, named in the language, by name. */
    static Object allCountries(String lang) {
        List<Object> data = l();
        for (String code : Locale.getISOCountries()) {
            Locale country = new Locale("", code);
            data.add(res("country", country.getISO3Country(), m("countryCode", country.getISO3Country(),
                "flagCode", code.toLowerCase(Locale.ROOT), "name", country.getDisplayCountry(new Locale(lang)))));
        }
        data.sort((a, b) -> String.valueOf(map(map(a).get("attributes")).get("name")).compareTo(String.valueOf(map(map(b).get("attributes")).get("name"))));
        return doc(data, null);
    }

    // ---- Card payment stand-in ----

    Map<String, Object> payment(String id) {
        if (!payments.containsKey(id)) throw new Fail(404, "NOT_FOUND", "No transaction " + id);
        return payments.get(id);
    }

    Object register(Map<String, Object> claims, Map<String, Object> request) {
        Map<String, Object> order = orders.get(String.valueOf(request.get("orderId")));
        if (order == null || !map(order.get("claims")).get("sub").equals(claims.get("sub")))
            throw new Fail(404, "NOT_FOUND", "No order " + request.get("orderId"));
        if (!"CREATED".equals(map(order.get("order")).get("status"))) throw new Fail(400, "ORDER_NOT_PAYABLE", "The order is paid already");
        String id = "T-" + ++seq;
        payments.put(id, m("orderId", request.get("orderId"), "redirectUrl", request.get("redirectUrl"), "sold", false));
        return doc(res("registerResult", id, m("transactionId", id, "url", url() + "v1/payments/" + id + "/terminal")), null);
    }

    /** Registering the sale is what marks the order paid. */
    Object sale(String id) {
        Map<String, Object> payment = payment(id);
        Map<String, Object> entry = orders.get(String.valueOf(payment.get("orderId")));
        Map<String, Object> order = map(entry.get("order"));
        Object currency = entry.get("currency");
        double fee = number(entry.get("fee"));
        // No card is authorised or charged: calling sale on any registered transaction marks its
        // order PAID and answers COMPLETED with a total of the order sum plus the delivery fee,
        // while a real card sale only succeeds on a payment that the card holder authorised.
        order.put("status", "PAID");
        payment.put("sold", true);
        return doc(res("paymentTransaction", id, m("orderId", payment.get("orderId"), "delivery", m("price", m("amount", fee,
            "currencyCode", currency), "method", map(order.get("delivery")).get("method")),
            "totalPrice", m("amount", round2(number(entry.get("sum")) + fee), "currencyCode", currency),
            "totalVat", m("amount", 0.0, "currencyCode", currency), "customer", order.get("customer"), "status", "COMPLETED",
            "paymentMethod", map(order.get("payment")).get("method"), "market", order.get("market"))), null);
    }

    Object state() {
        return m("reservations", reservations, "orders", orders, "payments", payments, "bankIdOrders", bankIdOrders,
            "kycHashes", kycHashes, "kycAsked", kycAsked, "citizenships", citizenships, "shifts", shifts, "compatibility", compatibility,
            "person", person, "exitCode", exitCode, "bankIdStatus", bankIdStatus);
    }

    // ---- JSON:API documents ----

    static Map<String, Object> res(String type, String id, Map<String, Object> attributes) {
        return m("type", type, "id", id, "attributes", attributes);
    }

    static Map<String, Object> rel(Map<String, Object> resource, String name, List<Object> linkage) {
        if (!resource.containsKey("relationships")) resource.put("relationships", m());
        map(resource.get("relationships")).put(name, m("data", linkage));
        return resource;
    }

    static Map<String, Object> doc(Object data, List<Object> included) {
        return m("data", data, "included", included == null || included.isEmpty() ? null : included);
    }

    /** The resource of a request body, sent as {"data": resource}, as a resource or bare: its attributes. */
    static Map<String, Object> resource(Object body) {
        Map<String, Object> map = map(body);
        if (map != null && map.get("data") instanceof Map) map = map(map.get("data"));
        if (map == null) throw new Fail(400, "BAD_REQUEST", "A resource is needed");
        return fields(map);
    }

    /** A resource's attributes, or the object itself when it came bare. */
    static Map<String, Object> fields(Object value) {
        return map(value).get("attributes") instanceof Map ? map(map(value).get("attributes")) : map(value);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    // ---- Small helpers ----

    static Map<String, Object> m(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static List<Object> l(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    static double number(Object value) {
        if (value == null) throw new Fail(400, "VALIDATION", "A number is missing");
        return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
    }

    static double round(double value, int digits) {
        return new BigDecimal(value).round(new MathContext(digits)).doubleValue();
    }

    static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** Two significant digits, for price estimates. */
    static double nice(double value) {
        return round(value, 2);
    }

    static String rfc3339(long epochSecond) {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochSecond(epochSecond).atOffset(ZoneOffset.UTC));
    }

    static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static String sign(String unsigned) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // ---- JSON ----

    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    /** Maps drop null values; whole doubles are written as integers. */
    static void write(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                if (e.getValue() != null) {
                    write(out.append(out.charAt(out.length() - 1) == '{' ? "" : ","), String.valueOf(e.getKey()));
                    write(out.append(':'), e.getValue());
                }
            out.append('}');
        } else if (value instanceof Collection || value instanceof Object[]) {
            out.append('[');
            for (Object element : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value))
                write(out.append(out.charAt(out.length() - 1) == '[' ? "" : ","), element);
            out.append(']');
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray())
                out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            out.append('"');
        } else if (value instanceof Double && (Double) value == Math.rint((Double) value) && Math.abs((Double) value) < 1e15) {
            out.append(((Double) value).longValue());
        } else {
            out.append(value);
        }
    }

    /** Objects become maps, arrays lists, numbers doubles. */
    static Object parse(String text) {
        return text == null || text.trim().isEmpty() ? null : read(text, new int[1]);
    }

    private static Object read(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> map = m();
            List<Object> list = l();
            for (at[0]++; ; ) {
                while (Character.isWhitespace(s.charAt(at[0])) || s.charAt(at[0]) == ',') at[0]++;
                if (s.charAt(at[0]) == (c == '{' ? '}' : ']')) {
                    at[0]++;
                    return c == '{' ? map : list;
                }
                if (c == '[') {
                    list.add(read(s, at));
                } else {
                    String key = (String) read(s, at);
                    while (s.charAt(at[0]++) != ':') { }
                    map.put(key, read(s, at));
                }
            }
        }
        if (c == '"') {
            StringBuilder out = new StringBuilder();
            for (at[0]++; (c = s.charAt(at[0]++)) != '"'; out.append(c))
                if (c == '\\') {
                    c = s.charAt(at[0]++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16);
                        at[0] += 4;
                    } else {
                        c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                    }
                }
            return out.toString();
        }
        for (String word : new String[] {"true", "false", "null"})
            if (s.startsWith(word, at[0])) {
                at[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        int start = at[0];
        while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) at[0]++;
        return Double.valueOf(s.substring(start, at[0]));
    }
}

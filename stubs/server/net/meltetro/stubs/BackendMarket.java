package net.meltetro.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsServer;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.jxmpp.jid.parts.Resourcepart;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test stand-in for the marketplace part of the app backend (the paths util/MarketplaceUtil
 * calls): a fixed catalogue of currencies, prices and payment methods, and in-memory
 * advertisements, orders and users' payment methods made and changed by the requests; each order
 * gets its chat room on prosody (orderNo@shop.chat.example) through BackendGroups' XMPP account.
 */
public final class BackendMarket {

    /** Catalogue: currency id, name, symbol, value of one unit in US dollars. */
    private static final String[][] FIAT = {{"myr", "Malaysian Ringgit", "MYR", "0.25"}};
    private static final String[][] CRYPTO = {
            {"bitcoin", "Bitcoin", "BTC", "10000"},
            {"ethereum", "Ethereum", "ETH", "250"},
            {"usd2", "USD2", "USD2", "1"}};
    /** Catalogue of payment methods: id, name, payment type (as the app names it), country ("" for none). */
    private static final String[][] PAYMENT_METHODS = {
            {"1", "Maybank", "bank", "malaysia"},
            {"2", "PayPal", "Paypal", ""}};
    private static final String TRADING_FEE_DEFAULT = "0.002";
    private static final String TRADING_FEE_DISCOUNT = "0.001";
    private static final int EXPIRATION_DAYS = 7;
    private static final String ESCROW_ADDRESS = "0x00000000000000000000000000000000000e5c20";

    private static final AtomicInteger ids = new AtomicInteger(100);
    /** Advertisements by id; "owner" is the owner's mobile key. */
    static final Map<Integer, JsonObject> advertisements = new ConcurrentHashMap<>();
    /** Orders by id; "owner" is the mobile key of the user who placed the order. */
    static final Map<Integer, JsonObject> orders = new ConcurrentHashMap<>();
    /** Users' saved payment methods by record id; "owner" is the mobile key. */
    static final Map<Integer, JsonObject> userPaymentMethods = new ConcurrentHashMap<>();
    /** Merchant payment gateways by business id. */
    static final Map<String, JsonObject> gateways = new ConcurrentHashMap<>();
    /** Payments made to businesses' gateway addresses, by id. */
    static final Map<Integer, JsonObject> gatewayPayments = new ConcurrentHashMap<>();
    /** Reports made on orders. */
    static final List<JsonObject> reports = new ArrayList<>();

    private BackendMarket() {
    }

    static void serve(HttpsServer api) {
        // The escrow is a wallet of the wallet stand-in: the sellers' coins are sent to it.
        BackendWallet.open(BackendWallet.key(ESCROW_ADDRESS));
        api.createContext("/xun/marketplace/currency/list", Backend.json(BackendMarket::currencyList));
        api.createContext("/xun/app/marketplace/advertisement/place/detail", Backend.json(BackendMarket::placeDetail));
        api.createContext("/xun/app/marketplace/advertisement/buy/create", Backend.json(r -> create(r, "buy")));
        api.createContext("/xun/app/marketplace/advertisement/sell/create", Backend.json(r -> create(r, "sell")));
        api.createContext("/xun/app/marketplace/advertisement/user/listing", Backend.json(BackendMarket::userListing));
        api.createContext("/xun/app/marketplace/advertisement/user/detail", Backend.json(BackendMarket::userDetail));
        api.createContext("/xun/app/marketplace/advertisement/remove", Backend.json(BackendMarket::remove));
        api.createContext("/xun/app/marketplace/advertisement/listing", Backend.json(BackendMarket::listing));
        api.createContext("/xun/app/marketplace/advertisement/detail", Backend.json(BackendMarket::detail));
        api.createContext("/xun/app/marketplace/order/place", Backend.json(BackendMarket::placeOrder));
        api.createContext("/xun/app/marketplace/order/listing", Backend.json(BackendMarket::orderListing));
        api.createContext("/xun/app/marketplace/advertisement/order/listing", Backend.json(BackendMarket::advertisementOrderListing));
        api.createContext("/xun/app/marketplace/order/transaction_hash/update", Backend.json(BackendMarket::transactionHashUpdate));
        api.createContext("/xun/app/marketplace/order/paid", Backend.json(r -> orderAction(r, "paid")));
        api.createContext("/xun/app/marketplace/order/cancel", Backend.json(r -> orderAction(r, "cancel")));
        api.createContext("/xun/app/marketplace/order/release_coins", Backend.json(r -> orderAction(r, "release")));
        api.createContext("/xun/app/marketplace/order/extend_time", Backend.json(r -> orderAction(r, "extend")));
        api.createContext("/xun/app/marketplace/order/remind_seller", Backend.json(r -> orderAction(r, "remind")));
        api.createContext("/xun/app/marketplace/order/rating", Backend.json(BackendMarket::rating));
        api.createContext("/xun/app/marketplace/order/report", Backend.json(BackendMarket::report));
        api.createContext("/xun/app/marketplace/user/summary", Backend.json(BackendMarket::userSummary));
        api.createContext("/xun/app/marketplace/payment_method/listing", Backend.json(BackendMarket::paymentMethodListing));
        api.createContext("/xun/app/marketplace/payment_method/user/listing", Backend.json(BackendMarket::userPaymentMethodListing));
        api.createContext("/xun/marketplace/payment_method/user/add", Backend.json(BackendMarket::addUserPaymentMethod));
        api.createContext("/xun/app/marketplace/payment_method/user/remove", Backend.json(BackendMarket::removeUserPaymentMethod));
        api.createContext("/xun/app/paymentgateway/status", Backend.json(BackendMarket::gatewayStatus));
        api.createContext("/xun/app/paymentgateway/coinlist/get", Backend.json(BackendMarket::gatewayCoinList));
        api.createContext("/xun/app/paymentgateway/destination/address/get", Backend.json(BackendMarket::gatewayDestinationGet));
        api.createContext("/xun/app/paymentgateway/destination/address/set", Backend.json(BackendMarket::gatewayDestinationSet));
        api.createContext("/xun/app/paymentgateway/apikey/get", Backend.json(BackendMarket::gatewayApiKeys));
        api.createContext("/xun/app/paymentgateway/apikey/create", Backend.json(BackendMarket::gatewayApiKeyCreate));
        api.createContext("/xun/app/paymentgateway/apikey/remove", Backend.json(BackendMarket::gatewayApiKeyRemove));
        api.createContext("/xun/app/paymentgateway/callbackurl/get", Backend.json(BackendMarket::gatewayCallbackGet));
        api.createContext("/xun/app/paymentgateway/callbackurl/set", Backend.json(BackendMarket::gatewayCallbackSet));
        api.createContext("/xun/app/paymentgateway/addresslist/get", Backend.json(BackendMarket::gatewayAddresses));
        api.createContext("/xun/app/paymentgateway/address/create", Backend.json(BackendMarket::gatewayAddressCreate));
        api.createContext("/xun/app/paymentgateway/transactionlist/get", Backend.json(BackendMarket::gatewayTransactions));
        api.createContext("/xun/app/paymentgateway/transactionlist/detail", Backend.json(BackendMarket::gatewayTransactionDetail));
    }

    /**
     * An advertisement of another user, as if that user had made it in the app: type "buy" or
     * "sell", the accepted fiat currency id, the crypto currency id, price, limits in the fiat
     * currency and payment method ids. Returns its id.
     */
    public static int advertise(String mobile, String type, String currency, String cryptoCurrency, String price,
                                String min, String max, String... paymentMethodIds) {
        JsonObject body = new JsonObject();
        JsonArray currencies = new JsonArray();
        currencies.add(currency.toUpperCase());
        body.add("currency", currencies);
        body.addProperty("crypto_currency", cryptoCurrency);
        body.addProperty("price", price);
        body.addProperty("min_purchase", min);
        body.addProperty("max_purchase", max);
        JsonArray methods = new JsonArray();
        for (String id : paymentMethodIds) {
            methods.add(id);
        }
        body.add("payment_method", methods);
        body.addProperty("info", "Trading " + cryptoCurrency);
        body.addProperty("remarks", "Pay within 15 minutes.");
        return store(Backend.mobileKey(mobile), type, body).get("id").getAsInt();
    }

    /** The owner ends an advertisement, as the remove request does. */
    public static void removeAdvertisement(int id) {
        advertisements.get(id).addProperty("status", "cancelled");
    }

    /** The buyer of an order marks it paid, as the paid request does. */
    public static void markPaid(int orderId) {
        orders.get(orderId).addProperty("status", "paid");
    }

    /** The seller of an order releases its coins: the order is completed, as the release request leaves it. */
    public static void releaseCoins(int orderId) {
        orders.get(orderId).addProperty("status", "completed");
    }

    /** The advertisements a user owns (JSON), in the order they were made. */
    public static List<String> advertisementsOf(String mobile) {
        List<String> result = new ArrayList<>();
        for (JsonObject ad : sorted(advertisements)) {
            if (ad.get("owner").getAsString().equals(Backend.mobileKey(mobile))) {
                result.add(ad.toString());
            }
        }
        return result;
    }

    /** The orders a user placed (JSON), in the order they were placed. */
    public static List<String> ordersOf(String mobile) {
        List<String> result = new ArrayList<>();
        for (JsonObject order : sorted(orders)) {
            if (order.get("owner").getAsString().equals(Backend.mobileKey(mobile))) {
                result.add(order.toString());
            }
        }
        return result;
    }

    /** The payment methods a user saved (JSON). */
    public static List<String> paymentMethodsOf(String mobile) {
        List<String> result = new ArrayList<>();
        for (JsonObject method : sorted(userPaymentMethods)) {
            if (method.get("owner").getAsString().equals(Backend.mobileKey(mobile))) {
                result.add(method.toString());
            }
        }
        return result;
    }

    // ---- Catalogue ---------------------------------------------------------------------------

    /** GET ?stream_jid&country_iso_code_2. */
    private static JsonObject currencyList(Backend.Request request) {
        JsonObject answer = Backend.success("Currency list.");
        answer.add("currency_list", currencies(FIAT, "currency"));
        answer.add("cryptocurrency_list", currencies(CRYPTO, "cryptocurrency"));
        answer.add("accept_cryptocurrency_list", currencies(CRYPTO, "cryptocurrency"));
        return answer;
    }

    private static JsonArray currencies(String[][] table, String type) {
        JsonArray list = new JsonArray();
        for (String[] row : table) {
            JsonObject item = new JsonObject();
            item.addProperty("currency_id", row[0]);
            item.addProperty("name", row[1]);
            item.addProperty("symbol", row[2]);
            item.addProperty("image", "");
            item.addProperty("type", type);
            list.add(item);
        }
        return list;
    }

    /** The catalogue row of a currency by id or symbol (any case), or null. */
    private static String[] currency(String idOrSymbol) {
        for (String[][] table : new String[][][]{FIAT, CRYPTO}) {
            for (String[] row : table) {
                if (row[0].equalsIgnoreCase(idOrSymbol) || row[2].equalsIgnoreCase(idOrSymbol)) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Units of the first currency worth one unit of the second. */
    private static String price(String[] accept, String[] trade) {
        return new BigDecimal(trade[3]).divide(new BigDecimal(accept[3]), 8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
    }

    /** Prices of every catalogue pair, keyed "acceptid_tradeid". */
    private static JsonObject priceList() {
        JsonObject prices = new JsonObject();
        for (String[][] acceptTable : new String[][][]{FIAT, CRYPTO}) {
            for (String[] accept : acceptTable) {
                for (String[] trade : CRYPTO) {
                    if (accept != trade) {
                        prices.addProperty(accept[0] + "_" + trade[0], price(accept, trade));
                    }
                }
            }
        }
        return prices;
    }

    /** GET ?stream_jid&type&currency&crypto_currency: what the create screen needs. */
    private static JsonObject placeDetail(Backend.Request request) {
        JsonObject data = new JsonObject();
        data.addProperty("crypto_currency", request.query("crypto_currency"));
        data.addProperty("currency", request.query("currency"));
        JsonObject prices = priceList();
        data.add("price_list", prices);
        data.add("lowest_market_price_list", prices);
        data.add("highest_market_price_list", prices);
        String[] accept = currency(String.valueOf(request.query("currency")));
        String[] trade = currency(String.valueOf(request.query("crypto_currency")));
        String price = accept != null && trade != null && accept != trade ? price(accept, trade) : "";
        data.addProperty("price", price);
        data.addProperty("lowest_market_price", price);
        data.addProperty("highest_market_price", price);
        JsonObject exchangeRates = new JsonObject();
        for (String[] row : FIAT) {
            exchangeRates.addProperty(row[2], BigDecimal.ONE.divide(new BigDecimal(row[3]), 8, RoundingMode.DOWN).stripTrailingZeros().toPlainString());
        }
        data.add("exchange_rates", exchangeRates);
        data.add("crypto_currency_rates", new JsonObject());
        data.addProperty("min_advertisement_currency", "0");
        data.addProperty("min_advertisement_cryptocurrency", "0");
        JsonArray methods = new JsonArray();
        for (String[] row : PAYMENT_METHODS) {
            JsonObject method = new JsonObject();
            method.addProperty("id", row[0]);
            method.addProperty("payment_method_name", row[1]);
            methods.add(method);
        }
        data.add("payment_method", methods);
        data.addProperty("advertisement_expiration_days", String.valueOf(EXPIRATION_DAYS));
        JsonObject fee = new JsonObject();
        fee.addProperty("default", TRADING_FEE_DEFAULT);
        fee.addProperty("thenuxcoin", TRADING_FEE_DISCOUNT);
        data.add("trading_fee", fee);
        return Backend.success("Advertisement detail.", "data", data);
    }

    // ---- Advertisements ----------------------------------------------------------------------

    /**
     * POST {stream_jid, max_purchase, min_purchase, currency[], crypto_currency,
     * max_processing_orders, payment_method[], remarks, info, price, fix_price, ...}.
     */
    private static JsonObject create(Backend.Request request, String type) {
        String owner = owner(request.body("stream_jid"));
        for (String key : new String[]{"price", "min_purchase", "max_purchase", "crypto_currency"}) {
            if (request.body(key) == null || request.body(key).isEmpty()) {
                return Backend.failed("FAILED", "Missing " + key + ".");
            }
        }
        if (currency(request.body("crypto_currency")) == null) {
            return Backend.failed("FAILED", "Unknown cryptocurrency " + request.body("crypto_currency") + ".");
        }
        JsonArray accepted = request.body.has("currency") && request.body.get("currency").isJsonArray() ? request.body.getAsJsonArray("currency") : new JsonArray();
        // A floating advertisement (fix_price "false") is priced from the market price and its
        // floating_ratio (a percentage), held within the maximum_price of a buy or the
        // minimum_price of a sell; the price sent with it is the market price the app saw.
        if ("false".equals(request.body("fix_price")) && accepted.size() > 0) {
            String[] accept = currency(accepted.get(0).getAsString());
            String[] trade = currency(request.body("crypto_currency"));
            if (accept != null && accept != trade) {
                BigDecimal price = new BigDecimal(price(accept, trade)).multiply(new BigDecimal(text(request.body, "floating_ratio").isEmpty() ? "0" : text(request.body, "floating_ratio")).add(new BigDecimal(100)))
                        .divide(new BigDecimal(100), Arrays.asList(FIAT).contains(accept) ? 2 : 8, RoundingMode.DOWN);
                String bound = text(request.body, type.equals("buy") ? "maximum_price" : "minimum_price");
                if (!bound.isEmpty() && price.compareTo(new BigDecimal(bound)) * (type.equals("buy") ? 1 : -1) > 0) {
                    price = new BigDecimal(bound);
                }
                request.body.addProperty("price", price.stripTrailingZeros().toPlainString());
            }
        }
        // A sell advertisement for money gives max_purchase as the quantity of coins the seller
        // puts in escrow, a buy advertisement for money both limits in coins; they are kept as
        // their worth in money, as the other limits are.
        if (accepted.size() > 0 && Arrays.asList(FIAT).contains(currency(accepted.get(0).getAsString()))) {
            for (String key : type.equals("sell") ? new String[]{"max_purchase"} : new String[]{"min_purchase", "max_purchase"}) {
                request.body.addProperty(key, new BigDecimal(request.body(key)).multiply(new BigDecimal(request.body("price"))).stripTrailingZeros().toPlainString());
            }
        }
        if (new BigDecimal(request.body("min_purchase")).compareTo(new BigDecimal(request.body("max_purchase"))) > 0) {
            return Backend.failed("FAILED", "Minimum purchase is above the maximum.");
        }
        JsonObject ad = store(owner, type, request.body);
        JsonObject data = new JsonObject();
        data.addProperty("advertisement_id", ad.get("id").getAsString());
        // The seller's escrow transfer for a sell advertisement is recorded on the advertisement.
        data.addProperty("order_id", type.equals("sell") ? ad.get("id").getAsString() : "");
        data.addProperty("escrow_address", ESCROW_ADDRESS);
        data.addProperty("quantity", ad.get("quantity").getAsString());
        data.addProperty("trading_fee", "");
        return Backend.success("Your advertisement has been placed.", "data", data);
    }

    private static synchronized JsonObject store(String owner, String type, JsonObject body) {
        int id = ids.incrementAndGet();
        JsonObject ad = new JsonObject();
        ad.addProperty("id", id);
        ad.addProperty("owner", owner);
        ad.addProperty("type", type);
        JsonArray currencies = body.has("currency") && body.get("currency").isJsonArray() ? body.getAsJsonArray("currency") : new JsonArray();
        ad.add("currency_list", currencies);
        ad.addProperty("currency", currencies.size() > 0 ? currencies.get(0).getAsString() : "");
        ad.addProperty("crypto_currency", text(body, "crypto_currency"));
        ad.addProperty("price", text(body, "price"));
        ad.addProperty("min", text(body, "min_purchase"));
        ad.addProperty("max", text(body, "max_purchase"));
        String price = text(body, "price");
        boolean priced = !price.isEmpty() && new BigDecimal(price).signum() > 0;
        String minCrypto = priced ? divide(text(body, "min_purchase"), price) : "0";
        String maxCrypto = priced ? divide(text(body, "max_purchase"), price) : "0";
        ad.addProperty("min_cryptocurrency", minCrypto);
        ad.addProperty("max_cryptocurrency", maxCrypto);
        ad.addProperty("quantity", maxCrypto);
        ad.addProperty("qty_left", maxCrypto);
        ad.addProperty("qty_traded_cryptocurrency", "0");
        ad.addProperty("qty_traded_currency", "0");
        ad.addProperty("total_order", "0");
        ad.addProperty("order_list", "[]");
        JsonArray methods = new JsonArray();
        if (body.has("payment_method") && body.get("payment_method").isJsonArray()) {
            for (JsonElement methodId : body.getAsJsonArray("payment_method")) {
                String[] row = paymentMethod(methodId.getAsString());
                if (row != null) {
                    JsonObject method = new JsonObject();
                    method.addProperty("id", row[0]);
                    method.addProperty("name", row[1]);
                    methods.add(method);
                }
            }
        }
        ad.add("payment_methods", methods);
        ad.addProperty("trading_fee", text(body, "tnc_trading_fee").equals("true") ? TRADING_FEE_DISCOUNT : TRADING_FEE_DEFAULT);
        ad.addProperty("info", text(body, "info"));
        ad.addProperty("remarks", text(body, "remarks"));
        ad.addProperty("fix_price", text(body, "fix_price"));
        ad.addProperty("floating_ratio", text(body, "floating_ratio"));
        ad.addProperty("maximum_price", text(body, "maximum_price"));
        ad.addProperty("minimum_price", text(body, "minimum_price"));
        ad.addProperty("max_processing_orders", text(body, "max_processing_orders"));
        ad.addProperty("status", "active");
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        ad.addProperty("created_at", now.toString());
        ad.addProperty("updated_at", now.toString());
        ad.addProperty("expired_at", now.plus(EXPIRATION_DAYS, ChronoUnit.DAYS).toString());
        advertisements.put(id, ad);
        return ad;
    }

    /** GET ?stream_jid&type&status&last_id&page_size&order_by: the user's own advertisements. */
    private static JsonObject userListing(Backend.Request request) {
        String owner = owner(request.query("stream_jid"));
        JsonArray list = new JsonArray();
        for (JsonObject ad : page(sorted(advertisements), request.query("last_id"), request.query("page_size"), a ->
                a.get("owner").getAsString().equals(owner)
                        && matches(a, "type", request.query("type"))
                        && matches(a, "status", request.query("status")))) {
            list.add(ownView(ad));
        }
        return Backend.success("Advertisement listing.", "advertisement_list", list);
    }

    /** GET ?stream_jid&advertisement_id: one of the user's own advertisements. */
    private static JsonObject userDetail(Backend.Request request) {
        JsonObject ad = advertisements.get(intOf(request.query("advertisement_id")));
        if (ad == null || !ad.get("owner").getAsString().equals(owner(request.query("stream_jid")))) {
            return Backend.failed("FAILED", "Advertisement not found.");
        }
        JsonObject answer = Backend.success("Advertisement detail.");
        answer.add("data", ownView(ad));
        return answer;
    }

    /** POST {stream_jid, advertisement_id}: the owner ends an advertisement. */
    private static JsonObject remove(Backend.Request request) {
        JsonObject ad = advertisements.get(intOf(request.body("advertisement_id")));
        if (ad == null || !ad.get("owner").getAsString().equals(owner(request.body("stream_jid")))) {
            return Backend.failed("FAILED", "Advertisement not found.");
        }
        if (!ad.get("status").getAsString().equals("active")) {
            return Backend.failed("FAILED", "This advertisement is no longer active.");
        }
        ad.addProperty("status", "cancelled");
        return Backend.success("Advertisement removed.");
    }

    /**
     * GET ?stream_jid&type&currency&crypto_currency&last_id&page_size: other users' active
     * advertisements of the type, accepting the currency and trading the crypto currency.
     */
    private static JsonObject listing(Backend.Request request) {
        String user = owner(request.query("stream_jid"));
        String currency = request.query("currency");
        String crypto = request.query("crypto_currency");
        JsonArray list = new JsonArray();
        for (JsonObject ad : page(sorted(advertisements), request.query("last_id"), request.query("page_size"), a ->
                !a.get("owner").getAsString().equals(user)
                        && a.get("status").getAsString().equals("active")
                        && matches(a, "type", request.query("type"))
                        && (currency == null || currency.isEmpty() || accepts(a, currency))
                        && (crypto == null || crypto.isEmpty() || sameCurrency(a.get("crypto_currency").getAsString(), crypto)))) {
            JsonObject item = new JsonObject();
            for (String key : new String[]{"id", "min", "max", "min_cryptocurrency", "max_cryptocurrency", "quantity",
                    "status", "created_at", "updated_at", "currency", "crypto_currency", "price"}) {
                item.add(key, ad.get(key));
            }
            addUser(item, ad.get("owner").getAsString());
            item.addProperty("payment_method", ad.get("payment_methods").toString());
            list.add(item);
        }
        return Backend.success("Marketplace listing.", "advertisement_list", list);
    }

    /** GET ?stream_jid&advertisement_id: what the buy/sell screen shows of another user's ad. */
    private static JsonObject detail(Backend.Request request) {
        JsonObject ad = advertisements.get(intOf(request.query("advertisement_id")));
        if (ad == null) {
            return Backend.failed("FAILED", "Advertisement not found.");
        }
        JsonObject data = new JsonObject();
        data.add("id", ad.get("id"));
        data.add("type", ad.get("type"));
        addUser(data, ad.get("owner").getAsString());
        data.add("info", ad.get("info"));
        data.add("remarks", ad.get("remarks"));
        data.add("payment_method", ad.get("payment_methods"));
        JsonObject prices = new JsonObject();
        JsonObject mins = new JsonObject();
        JsonObject maxs = new JsonObject();
        for (JsonElement currency : ad.getAsJsonArray("currency_list")) {
            prices.add(currency.getAsString(), ad.get("price"));
            mins.add(currency.getAsString(), ad.get("min"));
            maxs.add(currency.getAsString(), ad.get("max"));
        }
        data.add("price_list", prices);
        data.add("min_currencies", mins);
        data.add("max_currencies", maxs);
        data.add("currency_list", ad.get("currency_list"));
        data.add("min_cryptocurrency", ad.get("min_cryptocurrency"));
        data.add("max_cryptocurrency", ad.get("max_cryptocurrency"));
        return Backend.success("Advertisement detail.", "data", data);
    }

    // ---- Orders ------------------------------------------------------------------------------

    /**
     * POST {stream_jid, advertisement_id, amount, price, currency, type}: an order on another
     * user's active advertisement for amount (the crypto quantity) within its limits.
     */
    private static JsonObject placeOrder(Backend.Request request) {
        return placeOrder(owner(request.body("stream_jid")), intOf(request.body("advertisement_id")), request.body("amount"), request.body("currency"));
    }

    /** An order another user placed in the app on an advertisement, for this crypto quantity; returns its id. */
    public static int order(String mobile, int advertisementId, String quantity) {
        return placeOrder(Backend.mobileKey(mobile), advertisementId, quantity, null).getAsJsonObject("data").get("order_id").getAsInt();
    }

    private static synchronized JsonObject placeOrder(String user, int advertisementId, String amountText, String currency) {
        JsonObject ad = advertisements.get(advertisementId);
        if (ad == null || !ad.get("status").getAsString().equals("active")) {
            return Backend.failed("FAILED", "This advertisement is no longer available.");
        }
        if (ad.get("owner").getAsString().equals(user)) {
            return Backend.failed("FAILED", "You cannot trade on your own advertisement.");
        }
        BigDecimal quantityValue;
        try {
            quantityValue = new BigDecimal(amountText);
        } catch (Exception e) {
            return Backend.failed("FAILED", "Invalid amount.");
        }
        if (quantityValue.compareTo(new BigDecimal(ad.get("min_cryptocurrency").getAsString())) < 0
                || quantityValue.compareTo(new BigDecimal(ad.get("max_cryptocurrency").getAsString())) > 0) {
            return Backend.failed("FAILED", "The amount is outside the advertisement's limits.");
        }
        int id = ids.incrementAndGet();
        String quantity = quantityValue.stripTrailingZeros().toPlainString();
        String amount = quantityValue.multiply(new BigDecimal(ad.get("price").getAsString())).setScale(2, RoundingMode.DOWN).toPlainString();
        JsonObject order = new JsonObject();
        order.addProperty("id", id);
        order.addProperty("order_no", String.valueOf(id));
        order.addProperty("owner", user);
        order.add("advertisement_id", ad.get("id"));
        order.add("type", ad.get("type"));
        order.addProperty("currency", currency != null ? currency : ad.get("currency").getAsString());
        order.add("crypto_currency", ad.get("crypto_currency"));
        order.addProperty("amount", amount);
        order.add("price", ad.get("price"));
        order.addProperty("quantity", quantity);
        order.addProperty("status", "pending_payment");
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        order.addProperty("created_at", now.toString());
        order.addProperty("expired_at", now.plus(15, ChronoUnit.MINUTES).toString());
        orders.put(id, order);
        ad.addProperty("total_order", String.valueOf(Integer.parseInt(ad.get("total_order").getAsString()) + 1));
        orderChat(String.valueOf(id), user, ad.get("owner").getAsString());

        JsonObject data = new JsonObject();
        data.addProperty("order_id", String.valueOf(id));
        data.addProperty("escrow_address", ESCROW_ADDRESS);
        // The seller funds the escrow: the user who orders on a buy advertisement.
        boolean userSells = ad.get("type").getAsString().equals("buy");
        data.addProperty("escrow_amount", userSells ? quantity : "");
        data.addProperty("escrow_cryptocurrency", userSells ? ad.get("crypto_currency").getAsString() : "");
        return Backend.success("Your order has been placed.", "data", data);
    }

    /** The order's chat: a members-only room orderNo@shop.chat.example, both parties invited to it. */
    private static void orderChat(String orderNo, String buyer, String seller) {
        try {
            synchronized (BackendGroups.class) {
                MultiUserChat room = BackendGroups.room(orderNo + "@shop.chat.example");
                room.create(Resourcepart.from("shop"));
                Form form = room.getConfigurationForm().createAnswerForm();
                form.setAnswer("muc#roomconfig_persistentroom", true);
                form.setAnswer("muc#roomconfig_membersonly", true);
                room.sendConfigurationForm(form);
                for (String mobile : new String[]{buyer, seller}) {
                    room.grantMembership(BackendGroups.userJid(mobile));
                    room.invite(BackendGroups.userJid(mobile), "Order " + orderNo);
                }
            }
        } catch (Exception e) {
            System.err.println("BackendMarket: no chat for order " + orderNo + ": " + e);
        }
    }

    /** GET ?stream_jid&type&status&last_id&page_size&order_by: the orders the user placed. */
    private static JsonObject orderListing(Backend.Request request) {
        String user = owner(request.query("stream_jid"));
        return orderList(page(sorted(orders), request.query("last_id"), request.query("page_size"), o ->
                o.get("owner").getAsString().equals(user)
                        && matches(o, "type", request.query("type"))
                        && matches(o, "status", request.query("status"))), false);
    }

    /** GET ?stream_jid&advertisement_id&status&...: orders on one of the user's advertisements. */
    private static JsonObject advertisementOrderListing(Backend.Request request) {
        JsonObject ad = advertisements.get(intOf(request.query("advertisement_id")));
        if (ad == null || !ad.get("owner").getAsString().equals(owner(request.query("stream_jid")))) {
            return Backend.failed("FAILED", "Advertisement not found.");
        }
        return orderList(page(sorted(orders), request.query("last_id"), request.query("page_size"), o ->
                o.get("advertisement_id").getAsInt() == ad.get("id").getAsInt()
                        && matches(o, "status", request.query("status"))), true);
    }

    /**
     * Orders as the listing shows them: the user named is the other party; the advertisement's
     * payment methods, info and remarks with them.
     */
    private static JsonObject orderList(List<JsonObject> found, boolean advertiserView) {
        JsonArray list = new JsonArray();
        for (JsonObject order : found) {
            JsonObject item = order.deepCopy();
            item.remove("owner");
            JsonObject ad = advertisements.get(order.get("advertisement_id").getAsInt());
            String other = advertiserView ? order.get("owner").getAsString() : ad.get("owner").getAsString();
            addUser(item, other);
            String viewer = advertiserView ? ad.get("owner").getAsString() : order.get("owner").getAsString();
            item.addProperty("has_rated", String.valueOf(order.has("rating_from_" + viewer)));
            item.addProperty("payment_method", ad.get("payment_methods").toString());
            item.add("info", ad.get("info"));
            item.add("remarks", ad.get("remarks"));
            list.add(item);
        }
        return Backend.success("Order listing.", "order_list", list);
    }

    /**
     * POST {stream_jid, advertisement_id, order_no}: the buyer marks paid or cancels; the seller
     * releases the coins; either party extends or reminds while the order is open.
     */
    private static synchronized JsonObject orderAction(Backend.Request request, String action) {
        JsonObject order = orders.get(intOf(request.body("order_no")));
        if (order == null) {
            return Backend.failed("FAILED", "Order not found.");
        }
        JsonObject ad = advertisements.get(order.get("advertisement_id").getAsInt());
        String user = owner(request.body("stream_jid"));
        boolean placer = order.get("owner").getAsString().equals(user);
        boolean advertiser = ad.get("owner").getAsString().equals(user);
        if (!placer && !advertiser) {
            return Backend.failed("FAILED", "This is not your order.");
        }
        // The placer of an order on a sell advertisement buys; on a buy advertisement they sell.
        boolean buyer = placer == ad.get("type").getAsString().equals("sell");
        String status = order.get("status").getAsString();
        switch (action) {
            case "paid":
                if (!buyer || !status.equals("pending_payment")) {
                    return Backend.failed("FAILED", "This order cannot be marked as paid.");
                }
                order.addProperty("status", "paid");
                return event("Order marked as paid.", order, "paid");
            case "cancel":
                if (!buyer || !status.equals("pending_payment")) {
                    return Backend.failed("FAILED", "This order cannot be cancelled.");
                }
                order.addProperty("status", "cancelled");
                return event("Order cancelled.", order, "cancelled");
            case "release":
                if (buyer || !status.equals("paid")) {
                    return Backend.failed("FAILED", "The coins cannot be released for this order.");
                }
                order.addProperty("status", "completed");
                // The escrowed coins go to the buyer's wallet.
                String buyerWallet = BackendWallet.walletOf(ad.get("type").getAsString().equals("sell") ? order.get("owner").getAsString() : ad.get("owner").getAsString());
                if (buyerWallet != null) {
                    BackendWallet.pay(ESCROW_ADDRESS, buyerWallet, order.get("crypto_currency").getAsString(), order.get("quantity").getAsString());
                }
                return event("Coins released.", order, "completed");
            case "extend":
                if (!status.equals("pending_payment")) {
                    return Backend.failed("FAILED", "This order cannot be extended.");
                }
                order.addProperty("expired_at", Instant.parse(order.get("expired_at").getAsString()).plus(15, ChronoUnit.MINUTES).toString());
                return event("Time extended.", order, "extend_time");
            default:
                if (!buyer || !status.equals("paid")) {
                    return Backend.failed("FAILED", "The seller cannot be reminded now.");
                }
                return event("The seller has been reminded.", order, "remind_seller");
        }
    }

    /**
     * POST {stream_jid, advertisement_id, order_id, transaction_hash, transact_type}: the seller's
     * transfer into escrow (or of the fee) for an order or a sell advertisement is recorded.
     */
    private static synchronized JsonObject transactionHashUpdate(Backend.Request request) {
        JsonObject order = orders.get(intOf(request.body("order_id")));
        JsonObject item = order != null ? order : advertisements.get(intOf(request.body("advertisement_id")));
        if (item == null) {
            return Backend.failed("FAILED", "Order not found.");
        }
        item.addProperty(text(request.body, "transact_type") + "_transaction_hash", text(request.body, "transaction_hash"));
        return Backend.success("Transaction hash updated.");
    }

    /** A done order action: data names the order's event (event_type, order_no, expires_at). */
    private static JsonObject event(String message, JsonObject order, String eventType) {
        JsonObject data = new JsonObject();
        data.addProperty("event_type", eventType);
        data.addProperty("order_no", order.get("order_no").getAsString());
        data.addProperty("expires_at", order.get("expired_at").getAsString());
        return Backend.success(message, "data", data);
    }

    /**
     * POST {stream_jid, advertisement_id, order_no, username, rating}: once by each party, after
     * completion; kept as the order's "rating_from_" and the rater.
     */
    private static synchronized JsonObject rating(Backend.Request request) {
        JsonObject order = orders.get(intOf(request.body("order_no")));
        if (order == null || !order.get("status").getAsString().equals("completed")) {
            return Backend.failed("FAILED", "Only a completed order can be rated.");
        }
        String rating = "rating_from_" + owner(request.body("stream_jid"));
        if (order.has(rating)) {
            return Backend.failed("FAILED", "You have rated this order.");
        }
        order.addProperty(rating, request.body("rating"));
        return Backend.success("Thank you for rating.");
    }

    /** POST {stream_jid, advertisement_id, order_no, category, description}. */
    private static JsonObject report(Backend.Request request) {
        if (orders.get(intOf(request.body("order_no"))) == null) {
            return Backend.failed("FAILED", "Order not found.");
        }
        synchronized (reports) {
            reports.add(request.body);
        }
        return Backend.success("Your report has been sent.");
    }

    /** GET ?stream_jid&username. */
    private static JsonObject userSummary(Backend.Request request) {
        JsonObject data = new JsonObject();
        addUser(data, Backend.mobileKey(Backend.localpart(request.query("username"))));
        return Backend.success("User summary.", "data", data);
    }

    // ---- Payment methods ---------------------------------------------------------------------

    /** GET ?stream_jid: the catalogue of payment methods. */
    private static JsonObject paymentMethodListing(Backend.Request request) {
        JsonArray list = new JsonArray();
        for (String[] row : PAYMENT_METHODS) {
            JsonObject item = new JsonObject();
            item.addProperty("id", row[0]);
            item.addProperty("name", row[1]);
            item.addProperty("payment_type", row[2]);
            item.addProperty("country", row[3]);
            item.addProperty("image", "");
            list.add(item);
        }
        return Backend.success("Payment methods.", "payment_method_list", list);
    }

    /** GET ?stream_jid: the user's saved payment methods. */
    private static JsonObject userPaymentMethodListing(Backend.Request request) {
        String user = owner(request.query("stream_jid"));
        JsonArray list = new JsonArray();
        for (JsonObject method : sorted(userPaymentMethods)) {
            if (method.get("owner").getAsString().equals(user)) {
                JsonObject item = method.deepCopy();
                item.remove("owner");
                list.add(item);
            }
        }
        return Backend.success("Payment methods.", "payment_method_list", list);
    }

    /** POST {stream_jid, payment_method_id, name, account_no, qr_code, country, bank}. */
    private static JsonObject addUserPaymentMethod(Backend.Request request) {
        String[] row = paymentMethod(request.body("payment_method_id"));
        if (row == null) {
            return Backend.failed("FAILED", "Unknown payment method.");
        }
        if (text(request.body, "name").trim().isEmpty()) {
            return Backend.failed("FAILED", "Please enter the account name.");
        }
        int id = ids.incrementAndGet();
        JsonObject method = new JsonObject();
        method.addProperty("id", String.valueOf(id));
        method.addProperty("owner", owner(request.body("stream_jid")));
        method.addProperty("payment_method_id", row[0]);
        method.addProperty("payment_type", row[2]);
        method.addProperty("country", text(request.body, "country"));
        method.addProperty("image", "");
        method.addProperty("bank", text(request.body, "bank").isEmpty() ? row[1] : text(request.body, "bank"));
        method.addProperty("name", text(request.body, "name"));
        method.addProperty("account_no", text(request.body, "account_no"));
        method.addProperty("qr_code", text(request.body, "qr_code"));
        userPaymentMethods.put(id, method);
        JsonObject data = new JsonObject();
        data.addProperty("id", String.valueOf(id));
        return Backend.success("Payment method added.", "data", data);
    }

    /** POST {stream_jid, id}. */
    private static JsonObject removeUserPaymentMethod(Backend.Request request) {
        JsonObject method = userPaymentMethods.get(intOf(request.body("id")));
        if (method == null || !method.get("owner").getAsString().equals(owner(request.body("stream_jid")))) {
            return Backend.failed("FAILED", "Payment method not found.");
        }
        userPaymentMethods.remove(intOf(request.body("id")));
        return Backend.success("Payment method removed.");
    }

    // ---- Merchant payment gateway ------------------------------------------------------------

    /** A business's gateway: destination (coin to {status, destination_address}), apikeys, addresses, callback_url. */
    private static synchronized JsonObject gateway(String businessId) {
        String key = Backend.localpart(String.valueOf(businessId));
        JsonObject gateway = gateways.get(key);
        if (gateway == null) {
            gateway = new JsonObject();
            gateway.add("destination", new JsonObject());
            gateway.add("apikeys", new JsonArray());
            gateway.add("addresses", new JsonArray());
            gateway.addProperty("callback_url", "");
            gateways.put(key, gateway);
        }
        return gateway;
    }

    /** GET ?stream_jid&business_id: has_setup once a coin is enabled with a destination. */
    private static JsonObject gatewayStatus(Backend.Request request) {
        boolean setup = false;
        for (Map.Entry<String, JsonElement> coin : gateway(request.query("business_id")).getAsJsonObject("destination").entrySet()) {
            setup |= coin.getValue().getAsJsonObject().get("status").getAsString().equals("1");
        }
        JsonObject answer = Backend.success("Payment gateway status.");
        answer.addProperty("has_setup", String.valueOf(setup));
        return answer;
    }

    /** GET ?stream_jid: the coins the gateway takes. */
    private static JsonObject gatewayCoinList(Backend.Request request) {
        JsonArray coins = new JsonArray();
        for (String[] row : CRYPTO) {
            coins.add(row[0]);
        }
        return Backend.success("Coin list.", "result", coins);
    }

    /** GET ?stream_jid&business_id&wallet_type ("" for all). */
    private static JsonObject gatewayDestinationGet(Backend.Request request) {
        JsonObject destination = gateway(request.query("business_id")).getAsJsonObject("destination");
        String coin = request.query("wallet_type");
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : destination.entrySet()) {
            if (coin == null || coin.isEmpty() || coin.equals(entry.getKey())) {
                result.add(entry.getKey(), entry.getValue());
            }
        }
        return Backend.success("Destination addresses.", "result", result);
    }

    /** POST {stream_jid, business_id, wallet_type, destination_address, status}. */
    private static JsonObject gatewayDestinationSet(Backend.Request request) {
        String coin = text(request.body, "wallet_type");
        if (currency(coin) == null) {
            return Backend.failed("FAILED", "Unknown coin " + coin + ".");
        }
        if (text(request.body, "destination_address").trim().isEmpty()) {
            return Backend.failed("FAILED", "Please enter a destination address.");
        }
        JsonObject value = new JsonObject();
        value.addProperty("status", text(request.body, "status").equals("1") ? "1" : "0");
        value.addProperty("destination_address", text(request.body, "destination_address").trim());
        gateway(request.body("business_id")).getAsJsonObject("destination").add(coin, value);
        return Backend.success("Destination address updated.");
    }

    /** GET ?stream_jid&business_id: result.apikeys. */
    private static JsonObject gatewayApiKeys(Backend.Request request) {
        JsonObject result = new JsonObject();
        result.add("apikeys", gateway(request.query("business_id")).getAsJsonArray("apikeys"));
        return Backend.success("API keys.", "result", result);
    }

    /** POST {stream_jid, business_id, expired_at}. */
    private static synchronized JsonObject gatewayApiKeyCreate(Backend.Request request) {
        int id = ids.incrementAndGet();
        JsonObject key = new JsonObject();
        key.addProperty("id", String.valueOf(id));
        key.addProperty("business_id", Backend.localpart(request.body("business_id")));
        key.addProperty("apikey", java.util.UUID.randomUUID().toString().replace("-", ""));
        key.addProperty("status", "active");
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        key.addProperty("created_at", now);
        key.addProperty("updated_at", now);
        key.addProperty("expired_at", text(request.body, "expired_at"));
        gateway(request.body("business_id")).getAsJsonArray("apikeys").add(key);
        return Backend.success("API key created.");
    }

    /** POST {stream_jid, business_id, apikey_id}. */
    private static synchronized JsonObject gatewayApiKeyRemove(Backend.Request request) {
        JsonArray keys = gateway(request.body("business_id")).getAsJsonArray("apikeys");
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i).getAsJsonObject().get("id").getAsString().equals(text(request.body, "apikey_id"))) {
                keys.remove(i);
                return Backend.success("API key removed.");
            }
        }
        return Backend.failed("FAILED", "API key not found.");
    }

    /** GET ?stream_jid&business_id: result.callback_url. */
    private static JsonObject gatewayCallbackGet(Backend.Request request) {
        JsonObject result = new JsonObject();
        result.add("callback_url", gateway(request.query("business_id")).get("callback_url"));
        return Backend.success("Callback URL.", "result", result);
    }

    /** POST {stream_jid, business_id, callback_url}. */
    private static JsonObject gatewayCallbackSet(Backend.Request request) {
        gateway(request.body("business_id")).addProperty("callback_url", text(request.body, "callback_url"));
        return Backend.success("Callback URL updated.");
    }

    /** GET ?stream_jid&business_id&wallet_type&fetch_limit&order_by&last_id: result.addresses. */
    private static JsonObject gatewayAddresses(Backend.Request request) {
        JsonArray addresses = new JsonArray();
        for (JsonElement address : gateway(request.query("business_id")).getAsJsonArray("addresses")) {
            String coin = request.query("wallet_type");
            if (coin == null || coin.isEmpty() || address.getAsJsonObject().get("wallet_type").getAsString().equals(coin)) {
                addresses.add(address);
            }
        }
        JsonObject result = new JsonObject();
        result.add("addresses", addresses);
        return Backend.success("Addresses.", "result", result);
    }

    /** POST {stream_jid, business_id, wallet_type}: a new receiving address for the coin. */
    private static JsonObject gatewayAddressCreate(Backend.Request request) {
        gatewayAddress(request.body("business_id"), text(request.body, "wallet_type"));
        return Backend.success("Address created.");
    }

    /** A receiving address for the coin, as its owner generated it; returns the address. */
    public static synchronized String gatewayAddress(String businessId, String coin) {
        int id = ids.incrementAndGet();
        JsonObject address = new JsonObject();
        address.addProperty("id", String.valueOf(id));
        address.addProperty("wallet_id", coin);
        address.addProperty("wallet_type", coin);
        address.addProperty("crypto_address", String.format("0x%040x", id));
        address.addProperty("status", "1");
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        address.addProperty("created_at", now);
        address.addProperty("updated_at", now);
        gateway(businessId).getAsJsonArray("addresses").add(address);
        return address.get("crypto_address").getAsString();
    }

    /**
     * GET ?stream_jid&business_id&wallet_type ("allcoin" for all)&status ("all" for all)&from&to
     * (yyyy-MM-dd, both days included): the payments to the business's gateway addresses.
     */
    private static JsonObject gatewayTransactions(Backend.Request request) {
        String business = Backend.localpart(String.valueOf(request.query("business_id")));
        String coin = request.query("wallet_type");
        String status = request.query("status");
        JsonArray list = new JsonArray();
        for (JsonObject payment : page(sorted(gatewayPayments), null, null, p ->
                p.get("business_id").getAsString().equals(business)
                        && ("allcoin".equals(coin) || matches(p, "wallet_type", coin))
                        && ("all".equals(status) || matches(p, "status", status))
                        && p.get("transaction_date").getAsString().substring(0, 10).compareTo(String.valueOf(request.query("from"))) >= 0
                        && p.get("transaction_date").getAsString().substring(0, 10).compareTo(String.valueOf(request.query("to"))) <= 0)) {
            list.add(payment);
        }
        JsonObject result = new JsonObject();
        result.add("transaction_list", list);
        return Backend.success("Transactions.", "result", result);
    }

    /** GET ?stream_jid&id: one payment to a gateway address of a business the user belongs to. */
    private static JsonObject gatewayTransactionDetail(Backend.Request request) {
        JsonObject payment = gatewayPayments.get(intOf(String.valueOf(request.query("id"))));
        if (payment == null) {
            return Backend.failed("FAILED", "Transaction not found.");
        }
        return Backend.success("Transaction detail.", "result", payment);
    }

    /**
     * A customer pays this amount to one of the business's gateway addresses, in its coin, as the
     * gateway records a payment it receives: the fee is taken from it; returns its id.
     */
    public static synchronized int gatewayPayment(String businessId, String address, String amount, String status) {
        String coin = null;
        for (JsonElement known : gateway(businessId).getAsJsonArray("addresses")) {
            if (known.getAsJsonObject().get("crypto_address").getAsString().equals(address)) {
                coin = known.getAsJsonObject().get("wallet_type").getAsString();
            }
        }
        if (coin == null) {
            throw new IllegalArgumentException("not a gateway address of " + businessId + ": " + address);
        }
        int id = ids.incrementAndGet();
        BigDecimal fee = new BigDecimal(amount).multiply(new BigDecimal(TRADING_FEE_DEFAULT)).stripTrailingZeros();
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        JsonObject payment = new JsonObject();
        payment.addProperty("id", String.valueOf(id));
        payment.addProperty("transaction_id", String.format("%064x", id));
        payment.addProperty("reference_id", "REF" + id);
        payment.addProperty("business_id", Backend.localpart(businessId));
        payment.addProperty("address", address);
        payment.addProperty("amount", amount);
        payment.addProperty("amount_receive", new BigDecimal(amount).subtract(fee).toPlainString());
        payment.addProperty("transaction_fee", fee.toPlainString());
        payment.addProperty("status", status);
        payment.addProperty("transaction_date", now);
        payment.addProperty("transaction_url", "");
        payment.addProperty("wallet_type", coin);
        payment.addProperty("created_at", now);
        payment.addProperty("updated_at", now);
        gatewayPayments.put(id, payment);
        return id;
    }

    /** A coin the business's gateway takes, enabled, as its owner set it up earlier. */
    public static void gatewayDestination(String businessId, String coin, String address) {
        JsonObject value = new JsonObject();
        value.addProperty("status", "1");
        value.addProperty("destination_address", address);
        gateway(businessId).getAsJsonObject("destination").add(coin, value);
    }

    /** The URL the business's gateway calls on a payment, as its owner set it earlier. */
    public static void gatewayCallbackUrl(String businessId, String url) {
        gateway(businessId).addProperty("callback_url", url);
    }

    /** The URL a business's gateway calls on a payment. */
    public static String gatewayCallbackUrlOf(String businessId) {
        return gateway(businessId).get("callback_url").getAsString();
    }

    /** A business's gateway API keys (JSON). */
    public static String gatewayApiKeysOf(String businessId) {
        return gateway(businessId).getAsJsonArray("apikeys").toString();
    }

    /** A business's gateway receiving addresses (JSON). */
    public static String gatewayAddressesOf(String businessId) {
        return gateway(businessId).getAsJsonArray("addresses").toString();
    }

    /** A business's gateway destinations (JSON: coin to {status, destination_address}). */
    public static String gatewayDestinationsOf(String businessId) {
        return gateway(businessId).getAsJsonObject("destination").toString();
    }

    // ---- Helpers -----------------------------------------------------------------------------

    private interface Filter {
        boolean keep(JsonObject item);
    }

    private static List<JsonObject> sorted(Map<Integer, JsonObject> items) {
        List<JsonObject> result = new ArrayList<>(items.values());
        result.sort((a, b) -> Integer.compare(a.get("id").getAsInt(), b.get("id").getAsInt()));
        return result;
    }

    /** Newest first; lastId (when given) is the last item of the previous page. */
    private static List<JsonObject> page(List<JsonObject> items, String lastId, String pageSize, Filter filter) {
        int last = lastId == null || lastId.isEmpty() ? Integer.MAX_VALUE : intOf(lastId);
        int size = pageSize == null || pageSize.isEmpty() ? Integer.MAX_VALUE : intOf(pageSize);
        List<JsonObject> result = new ArrayList<>();
        for (int i = items.size() - 1; i >= 0 && result.size() < size; i--) {
            JsonObject item = items.get(i);
            if (item.get("id").getAsInt() < last && filter.keep(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /** An advertisement as its owner's listing shows it. */
    private static JsonObject ownView(JsonObject ad) {
        JsonObject item = ad.deepCopy();
        item.remove("owner");
        item.addProperty("payment_method", ad.get("payment_methods").toString());
        item.addProperty("currency_list", ad.get("currency_list").toString());
        // The count of its orders in progress, completed and cancelled.
        JsonObject counts = new JsonObject();
        for (String status : new String[]{"in_progress", "completed", "cancelled"}) {
            int count = 0;
            for (JsonObject order : orders.values()) {
                if (order.get("advertisement_id").getAsInt() == ad.get("id").getAsInt() && matches(order, "status", status)) {
                    count++;
                }
            }
            counts.addProperty(status, String.valueOf(count));
        }
        item.addProperty("order_list", counts.toString());
        // The fee on the whole quantity, in the coin traded.
        JsonObject fee = new JsonObject();
        fee.addProperty("quantity", new BigDecimal(ad.get("quantity").getAsString()).multiply(new BigDecimal(ad.get("trading_fee").getAsString())).stripTrailingZeros().toPlainString());
        fee.addProperty("fee_unit", currency(ad.get("crypto_currency").getAsString())[2]);
        item.addProperty("trading_fee", fee.toString());
        return item;
    }

    /** The user's name, rating and trade count on an item. */
    private static void addUser(JsonObject item, String mobileKey) {
        int trades = 0;
        int ratings = 0;
        int ratingSum = 0;
        for (JsonObject order : orders.values()) {
            JsonObject ad = advertisements.get(order.get("advertisement_id").getAsInt());
            boolean party = order.get("owner").getAsString().equals(mobileKey) || ad.get("owner").getAsString().equals(mobileKey);
            if (party && order.get("status").getAsString().equals("completed")) {
                trades++;
                String rating = "rating_from_" + (order.get("owner").getAsString().equals(mobileKey) ? ad.get("owner").getAsString() : order.get("owner").getAsString());
                if (order.has(rating)) {
                    ratings++;
                    ratingSum += intOf(order.get(rating).getAsString());
                }
            }
        }
        item.addProperty("username", mobileKey);
        item.addProperty("nickname", nickname(mobileKey));
        item.addProperty("user_rating", ratings == 0 ? "0" : new BigDecimal(ratingSum).divide(new BigDecimal(ratings), 1, RoundingMode.DOWN).toPlainString());
        item.addProperty("max_rating", "5");
        item.addProperty("total_trade", String.valueOf(trades));
    }

    /** The nickname on the user's vCard (what profile setup saved), else the number. */
    private static String nickname(String mobileKey) {
        String password = Backend.passwords.get(mobileKey);
        try {
            String nickname = password == null ? null : Prosody.loadVCard(mobileKey, password).getNickName();
            return nickname == null || nickname.isEmpty() ? mobileKey : nickname;
        } catch (Exception e) {
            return mobileKey;
        }
    }

    /** "in_progress" asks for the open states: awaiting payment or the seller's coins, or paid. */
    private static boolean matches(JsonObject item, String key, String wanted) {
        if ("in_progress".equals(wanted)) {
            return item.get(key).getAsString().matches("pending_payment|pending_fund_in|paid");
        }
        return wanted == null || wanted.isEmpty() || item.get(key).getAsString().equalsIgnoreCase(wanted);
    }

    private static boolean accepts(JsonObject ad, String currency) {
        for (JsonElement accepted : ad.getAsJsonArray("currency_list")) {
            if (sameCurrency(accepted.getAsString(), currency)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameCurrency(String a, String b) {
        String[] rowA = currency(a);
        return a.equalsIgnoreCase(b) || (rowA != null && rowA == currency(b));
    }

    private static String[] paymentMethod(String id) {
        for (String[] row : PAYMENT_METHODS) {
            if (row[0].equals(id)) {
                return row;
            }
        }
        return null;
    }

    private static String divide(String a, String b) {
        return new BigDecimal(a).divide(new BigDecimal(b), 8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    private static int intOf(String value) {
        try {
            return new BigDecimal(value.trim()).intValue();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The account (Backend.mobileKey) a stream_jid names: its user part is the mobile number. */
    private static String owner(String streamJid) {
        return Backend.mobileKey(Backend.localpart(streamJid));
    }
}

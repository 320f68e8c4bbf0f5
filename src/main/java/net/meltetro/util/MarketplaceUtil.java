/*
 * Calls the marketplace web service and the wallet relay, then turns each answer into a local
 * broadcast or a started screen. Every public call builds a query string or JSON body and shows
 * the caller's loading dialog when the caller is an Activity. It then hands the request to
 * callWebService or callRelay, which run it on the AsyncTask thread pool and report a success flag
 * and the response to a listener. The listeners read the response data through jsonList and
 * toJSONObject and copy the fields into Intent extras. Escrow funding is a chain of separate
 * calls, from signedSubmitEscrowTransaction through callMarketOrderUpdateServerTransactionHash,
 * where each broadcast carries what the next call takes as parameters. The class keeps no mutable
 * state: all its fields are constants.
 */
package net.meltetro.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.web3j.crypto.RawTransaction;
import org.web3j.utils.Convert;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.CreateAdvertisementActivity;
import net.meltetro.activity.ManageAdvertisementSummaryActivity;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.model.Advertisement;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.MarketplaceCurrencyListing;
import net.meltetro.model.MarketplaceListing;
import net.meltetro.model.Order;
import net.meltetro.model.PaymentMethod;
import net.meltetro.model.SecondCurlResponse;

/**
 * Static helpers for the marketplace. Each call builds one request, starts it and returns at once;
 * the result comes back as a local broadcast (or, for two calls, as a started screen) that the
 * calling screens listen for. Every result broadcast carries "apiResult" ("success" or "failed")
 * and "apiMessage" unless noted. The loading dialog handed to a call is shown while it runs and
 * is dismissed by the receiving screen.
 */
public class MarketplaceUtil {

    /**
     * Log tag shared by every message this class writes; it is a fixed text and does not follow
     * the class name.
     */
    private static final String tag = "MarketplaceUtil";

    /**
     * Endpoint that callRelay sends every relay command to; all other requests go through
     * CurlWebService with the paths built in each call.
     */
    private static final String RELAY_URL = "https://wallet.example/forwarder.php";
    /**
     * Chain id handed to TransactionEncryption.signTransaction for every transfer that
     * signedCryptoTransaction signs.
     */
    private static final int chainId = 1048;
    /**
     * Convert.toWei scales the Gwei text to wei, and toBigIntegerExact throws if the result has a
     * fraction, which would fail class initialisation, so this text must scale to a whole number
     * of wei.
     */
    private static final BigInteger gasPrice = Convert.toWei("0", Convert.Unit.GWEI).toBigIntegerExact();
    /**
     * Gas limit of every signed token transfer, whatever the contract.
     */
    private static final BigInteger gasLimit = BigInteger.valueOf(90000);

    /**
     * Callback of callWebService: success is true only when CurlWebService reports the task
     * completed, while task errors and connection errors both arrive as false with the response
     * CurlWebService built.
     */
    private interface ResultListener {
        void onResult(boolean success, CurlResponse response);
    }

    // ========================= Requests =========================

    /**
     * Fiat, crypto and crypto-to-accept currency lists for the marketplace, broadcast as
     * "currencyListingAPIResult".
     */
    public static void callGetMarketplaceCurrencyList(Context context, Dialog dialog) {
        final XunApplication application = XunApplication.getContext();
        // Shows the dialog only for an Activity context, so a call from the application context
        // runs without one.
        showLoading(context, dialog);
        // Query values go through General's encoders; the country code comes from the application,
        // not from the caller.
        String url = "/xun/marketplace/currency/list?stream_jid=" + General.getEncodeStreamJID(context, application.getUsername())
                + "&country_iso_code_2=" + General.getEncodedString(application.getCountryCode());
        // GET with an empty body; the listener runs once, with success false for both task and
        // connection errors.
        callWebService(url, CurlWebService.RequestMethod.GET, "", new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                Intent intent = new Intent("currencyListingAPIResult");
                // The result flag goes under the lower-case key apiresult here, so receivers of
                // this action must read that key.
                intent.putExtra("apiresult", success ? "success" : "failed");
                intent.putExtra("apiMessage", response.getMessage());
                // The three lists are attached only on success, so a receiver must check the
                // result before reading them.
                if (success) {
                    // currencyListing gives an empty list when the key is missing, so on success
                    // each extra is present even if the server left one list out.
                    intent.putExtra("marketplaceCurrencyListing", currencyListing(response.getData().get("currency_list")));
                    intent.putExtra("marketplaceCryptoCurrencyListing", currencyListing(response.getData().get("cryptocurrency_list")));
                    intent.putExtra("marketplaceCryptoToAcceptListing", currencyListing(response.getData().get("accept_cryptocurrency_list")));
                }
                // Sent through LocalBroadcastManager, so only receivers registered with it in this
                // process get the result.
                sendBroadcast(intent);
            }
        });
    }

    /**
     * One page of other users' advertisements of the given type, broadcast as "listingAPIResult"
     * with the type and lastId of the request. An empty lastId asks for the first page.
     */
    public static void callGetMarketplaceListingAPI(final String type, String currency, String cryptoCurrency, final String lastId, String pageSize, Context context, Dialog dialog) {
        final XunApplication application = XunApplication.getContext();
        showLoading(context, dialog);
        // An empty lastId is still sent as last_id with no value; pageSize is passed on as text.
        String url = "/xun/app/marketplace/advertisement/listing?stream_jid=" + General.getEncodeStreamJID(context, application.getUsername())
                + "&type=" + General.getEncodedString(type)
                + "&currency=" + General.getEncodedString(currency)
                + "&crypto_currency=" + General.getEncodedString(cryptoCurrency)
                + "&last_id=" + General.getEncodedString(lastId)
                + "&page_size=" + General.getEncodedString(pageSize);
        callWebService(url, CurlWebService.RequestMethod.GET, "", new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                Intent intent = new Intent("listingAPIResult");
                // The lower-case apiresult key is used here as well.
                intent.putExtra("apiresult", success ? "success" : "failed");
                intent.putExtra("apiMessage", response.getMessage());
                // type and lastId echo the request, so a receiver can tell which list and which
                // page an answer belongs to when several requests are under way at once.
                intent.putExtra("type", type);
                intent.putExtra("lastId", lastId);
                if (success) {
                    ArrayList<MarketplaceListing> listings = new ArrayList<>();
                    // jsonList drops items that are not objects or are empty, so the list can be
                    // shorter than the server's.
                    for (JSONObject item : jsonList(response.getData().get("advertisement_list"))) {
                        MarketplaceListing listing = new MarketplaceListing();
                        // optInt gives 0 when id is missing or not a number.
                        listing.setID(item.optInt("id"));
                        listing.setUsername(item.optString("username"));
                        listing.setNickname(item.optString("nickname"));
                        listing.setMin(item.optString("min"));
                        listing.setMax(item.optString("max"));
                        listing.setMinCryptoCurrency(item.optString("min_cryptocurrency"));
                        listing.setMaxCryptoCurrency(item.optString("max_cryptocurrency"));
                        listing.setQuantity(item.optString("quantity"));
                        listing.setStatus(item.optString("status"));
                        listing.setCreatedAt(item.optString("created_at"));
                        listing.setUpdatedAt(item.optString("updated_at"));
                        listing.setCurrency(item.optString("currency"));
                        listing.setCryptoCurrency(item.optString("crypto_currency"));
                        listing.setPrice(item.optString("price"));
                        listing.setPaymentMethod(item.optString("payment_method"));
                        listing.setUserRating(item.optString("user_rating"));
                        listing.setMaxRating(item.optString("max_rating"));
                        listing.setTotalTrade(item.optString("total_trade"));
                        listings.add(listing);
                    }
                    // The list is stored as a Serializable extra only on success; failed answers
                    // carry no marketplaceListing.
                    intent.putExtra("marketplaceListing", listings);
                }
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Details of one advertisement, broadcast as "advertisementAPIResult". The receiving listing
     * hands the broadcast on to the buy/sell screen, so its extras are the ones that screen
     * reads. A failure carries an empty type.
     */
    public static void callGetAdvertisementDetailAPI(String advertisementId, Context context, Dialog dialog) {
        final XunApplication application = XunApplication.getContext();
        showLoading(context, dialog);
        String url = "/xun/app/marketplace/advertisement/detail?stream_jid=" + General.getEncodeStreamJID(context, application.getUsername())
                + "&advertisement_id=" + General.getEncodedString(advertisementId);
        callWebService(url, CurlWebService.RequestMethod.GET, "", new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                Intent intent = new Intent("advertisementAPIResult");
                intent.putExtra("apiResult", success ? "success" : "failed");
                intent.putExtra("apiMessage", response.getMessage());
                // type is set to "" first so a failed answer still has the key; on success it is
                // replaced by the server's type in lower case, e.g. "BUY" becomes "buy".
                intent.putExtra("type", "");
                if (success) {
                    // The advertisement sits under data; toJSONObject gives an empty object when
                    // it is absent, and every extra below is then "".
                    JSONObject ads = toJSONObject(response.getData().get("data"));
                    intent.putExtra("type", ads.optString("type").toLowerCase());
                    intent.putExtra("advertisementID", ads.optString("id"));
                    intent.putExtra("username", ads.optString("username"));
                    intent.putExtra("nickname", ads.optString("nickname"));
                    intent.putExtra("userRating", ads.optString("user_rating"));
                    intent.putExtra("maxRating", ads.optString("max_rating"));
                    intent.putExtra("totalTrade", ads.optString("total_trade"));
                    intent.putExtra("info", ads.optString("info"));
                    intent.putExtra("remarks", ads.optString("remarks"));
                    intent.putExtra("paymentMethod", ads.optString("payment_method"));
                    // Nested values such as price_list come out as JSON text through optString, so
                    // the receiving screen has to parse them again.
                    intent.putExtra("priceList", ads.optString("price_list"));
                    intent.putExtra("minCurrencies", ads.optString("min_currencies"));
                    intent.putExtra("maxCurrencies", ads.optString("max_currencies"));
                    intent.putExtra("currencyList", ads.optString("currency_list"));
                    intent.putExtra("minCryptocurrency", ads.optString("min_cryptocurrency"));
                    intent.putExtra("maxCryptocurrency", ads.optString("max_cryptocurrency"));
                }
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Prices, limits, payment methods and fees for placing a new advertisement. With source
     * "CreateAdvertisement" the create screen is opened with them; any other source is broadcast
     * as an action of that name.
     */
    public static void callGetPlaceAdvertisementDetailAPI(String type, String currency, String cryptoCurrency, final Context context, final String source) {
        // This call takes no dialog and shows nothing while it runs.
        final XunApplication application = XunApplication.getContext();
        String url = "/xun/app/marketplace/advertisement/place/detail?stream_jid=" + General.getEncodeStreamJID(context, application.getUsername())
                + "&type=" + General.getEncodedString(type)
                + "&currency=" + General.getEncodedString(currency)
                + "&crypto_currency=" + General.getEncodedString(cryptoCurrency);
        callWebService(url, CurlWebService.RequestMethod.GET, "", new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                // On failure only a toast is shown; nothing is broadcast and no screen opens, so a
                // caller waiting for its source action gets no answer.
                if (!success) {
                    Log.d(tag, "callGetPlaceAdvertisementDetailAPI failed: " + response.getMessage());
                    Toast.makeText(application, response.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // All values are read as strings, with nested lists and maps as JSON text for the
                // create screen to parse.
                JSONObject detail = toJSONObject(response.getData().get("data"));
                // The intent gets its target only after the extras, since the same extras serve
                // both the started screen and the broadcast.
                Intent intent = new Intent();
                intent.putExtra("apiCryptoCurrency", detail.optString("crypto_currency"));
                intent.putExtra("apiMinAdvertisementCurrency", detail.optString("min_advertisement_currency"));
                intent.putExtra("apiLowestMarketPriceList", detail.optString("lowest_market_price_list"));
                intent.putExtra("apiLowestMarketPrice", detail.optString("lowest_market_price"));
                intent.putExtra("apiCryptoCurrencyRates", detail.optString("crypto_currency_rates"));
                intent.putExtra("apiMinAdvertisementCryptoCurrency", detail.optString("min_advertisement_cryptocurrency"));
                intent.putExtra("apiHighestMarketPrice", detail.optString("highest_market_price"));
                intent.putExtra("apiPriceList", detail.optString("price_list"));
                intent.putExtra("apiPrice", detail.optString("price"));
                intent.putExtra("apiExchangeRates", detail.optString("exchange_rates"));
                intent.putExtra("apiHighestMarketPriceList", detail.optString("highest_market_price_list"));
                intent.putExtra("apiCurrency", detail.optString("currency"));
                intent.putExtra("apiPaymentMethod", detail.optString("payment_method"));
                intent.putExtra("apiAdvertisementExpirationDays", detail.optString("advertisement_expiration_days"));
                intent.putExtra("apiTradingFee", detail.optString("trading_fee"));
                // The literal "CreateAdvertisement" opens the screen; any other value becomes the
                // broadcast action, so a caller must register for exactly the string it passes.
                if (source.equals("CreateAdvertisement")) {
                    intent.setClass(context, CreateAdvertisementActivity.class);
                    // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context
                    // that is not an Activity.
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                } else {
                    intent.setAction(source);
                    sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * One page of the user's own advertisements with the given type and status, broadcast as
     * "GetUserAdsListing" with APIStatus, APILastId and APIType echoing the request and the list
     * under "bundle"/"ADS_LIST" (absent on failure).
     */
    public static void callXunAPIGetUserAdsListing(Context context, String encodeStreamJID, final String type, final String status, final String lastId, String pageSize, String orderBy, Dialog dialog) {
        // encodeStreamJID goes into the URL as given, so the caller must pass it already encoded,
        // unlike the other values, which are encoded here.
        showLoading(context, dialog);
        String url = "/xun/app/marketplace/advertisement/user/listing?stream_jid=" + encodeStreamJID
                + "&type=" + General.getEncodedString(type)
                + "&status=" + General.getEncodedString(status)
                + "&last_id=" + General.getEncodedString(lastId)
                + "&page_size=" + General.getEncodedString(pageSize)
                + "&order_by=" + General.getEncodedString(orderBy);
        callWebService(url, CurlWebService.RequestMethod.GET, "", new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                Intent intent = new Intent("GetUserAdsListing");
                intent.putExtra("apiResult", success ? "success" : "failed");
                intent.putExtra("apiMessage", response.getMessage());
                intent.putExtra("APIStatus", status);
                intent.putExtra("APILastId", lastId);
                intent.putExtra("APIType", type);
                // The bundle is attached even on failure, then empty, so receivers can always read
                // it but must expect ADS_LIST to be missing.
                Bundle bundle = new Bundle();
                if (success) {
                    ArrayList<Advertisement> advertisements = new ArrayList<>();
                    for (JSONObject item : jsonList(response.getData().get("advertisement_list"))) {
                        // toAdvertisement fills every field and looks up the coin's short name
                        // through the application.
                        advertisements.add(toAdvertisement(item));
                    }
                    bundle.putSerializable("ADS_LIST", advertisements);
                }
                intent.putExtra("bundle", bundle);
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Details of one of the user's own advertisements; opens the advertisement summary screen
     * with them under "singleAdsDetails".
     */
    public static void callXunAPIGetUserAdsDetail(final Context context, String encodeStreamJID, String advertisementId) {
        // No dialog and no broadcast: success opens the summary screen directly.
        String url = "/xun/app/marketplace/advertisement/user/detail?stream_jid=" + encodeStreamJID
                + "&advertisement_id=" + General.getEncodedString(advertisementId);
        callWebService(url, CurlWebService.RequestMethod.GET, "", new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                // Failure shows the server message as a toast and nothing else happens.
                if (!success) {
                    Toast.makeText(context.getApplicationContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(context, ManageAdvertisementSummaryActivity.class);
                // The detail is mapped by the same toAdvertisement as the listing, so the summary
                // screen gets the same fields as a list item.
                intent.putExtra("singleAdsDetails", toAdvertisement(toJSONObject(response.getData().get("data"))));
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        });
    }

    /**
     * Removes one of the user's advertisements; on success "EndDeleteAdvertisement" is broadcast,
     * on failure the server message is shown.
     */
    public static void callXunAPIRemoveAdvertisement(final Activity activity, JSONObject jsonInput, final Dialog dialog) {
        // The body is the caller's JSON as is; no stream_jid is added here.
        showLoading(activity, dialog);
        callWebService("/xun/app/marketplace/advertisement/remove", CurlWebService.RequestMethod.POST, jsonInput.toString(), new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                // On success the dialog stays up for the receiver of EndDeleteAdvertisement to
                // dismiss; only the failure path dismisses it here.
                if (success) {
                    sendBroadcast(new Intent("EndDeleteAdvertisement"));
                } else {
                    dismissLoadingDialogMP(activity, dialog);
                    Toast.makeText(activity, response.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * One page of the orders the user placed, broadcast as "GetAdsOrderListing" with APIStatus,
     * APILastId, APIType and the orders under "bundle"/"ORDER_LIST".
     */
    public static void callXunAPIGetAdsOrderListing(Context context, String encodeStreamJID, final String type, final String status, final String lastId, String pageSize, String orderBy, Dialog dialog) {
        showLoading(context, dialog);
        // Same query shape as the user advertisement listing but for orders, with encodeStreamJID
        // again taken as already encoded.
        String url = "/xun/app/marketplace/order/listing?stream_jid=" + encodeStreamJID
                + "&type=" + General.getEncodedString(type)
                + "&status=" + General.getEncodedString(status)
                + "&last_id=" + General.getEncodedString(lastId)
                + "&page_size=" + General.getEncodedString(pageSize)
                + "&order_by=" + General.getEncodedString(orderBy);
        callWebService(url, CurlWebService.RequestMethod.GET, "", new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                // isOwner false marks the user as the one who placed these orders; with type "Buy"
                // getListingStatus then swaps the two pending states, and with "Sell" it leaves
                // them.
                sendBroadcast(orderListingIntent("GetAdsOrderListing", "ORDER_LIST", false, success, response, status, lastId, type));
            }
        });
    }

    /**
     * One page of the orders placed on one of the user's advertisements, broadcast as
     * "GetUserAdsOrderListing" with the orders under "bundle"/"ADS_ORDER_LIST".
     */
    public static void callXunAPIGetUserAdsOrderListing(Context context, String encodeStreamJID, String advertisementId, final String status, final String lastId, String pageSize, String orderBy, Dialog dialog) {
        showLoading(context, dialog);
        String url = "/xun/app/marketplace/advertisement/order/listing?stream_jid=" + encodeStreamJID
                + "&advertisement_id=" + General.getEncodedString(advertisementId)
                + "&status=" + General.getEncodedString(status)
                + "&last_id=" + General.getEncodedString(lastId)
                + "&page_size=" + General.getEncodedString(pageSize)
                + "&order_by=" + General.getEncodedString(orderBy);
        callWebService(url, CurlWebService.RequestMethod.GET, "", new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                // isOwner true, since these orders sit on the user's own advertisement; APIType is
                // "" because this request has no type, while each order's own type still drives
                // its status text.
                sendBroadcast(orderListingIntent("GetUserAdsOrderListing", "ADS_ORDER_LIST", true, success, response, status, lastId, ""));
            }
        });
    }

    /**
     * Places an order on an advertisement. Broadcast as "marketplaceOrderAPIResult" with the new
     * orderID and the escrow walletAddress, escrow_amount and escrow_cryptocurrency to fund.
     */
    public static void callMarketplaceOrderAPI(int advertisementId, String amount, String price, String currency, final String tradeType, Activity activity, final boolean c2cMode, Dialog dialog) {
        final XunApplication application = XunApplication.getContext();
        showLoading(activity, dialog);
        JSONObject json = new JSONObject();
        try {
            // stream_jid in a body is the bare username joined to the build's host with "@", not
            // the encoded form used in query strings.
            json.put("stream_jid", streamJid(application));
            json.put("advertisement_id", advertisementId);
            json.put("amount", amount);
            json.put("price", price);
            json.put("currency", currency);
            json.put("type", tradeType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        callWebService("/xun/app/marketplace/order/place", CurlWebService.RequestMethod.POST, json.toString(), new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                // On failure an empty object is used, so orderID, walletAddress and the escrow
                // extras are "" rather than missing.
                JSONObject order = success ? toJSONObject(response.getData().get("data")) : new JSONObject();
                Intent intent = resultIntent("marketplaceOrderAPIResult", success, response);
                intent.putExtra("tradeType", tradeType);
                intent.putExtra("c2cMode", c2cMode);
                intent.putExtra("orderID", order.optString("order_id"));
                intent.putExtra("walletAddress", order.optString("escrow_address"));
                intent.putExtra("escrow_amount", order.optString("escrow_amount"));
                intent.putExtra("escrow_cryptocurrency", order.optString("escrow_cryptocurrency"));
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Creates a buy advertisement from the prepared JSON. With escrow set the server also opens
     * an escrow order for it. Broadcast as "marketPlaceBuySellOrderAPIResult".
     */
    public static void callMarketPlaceBuyOrder(String tradeType, String tradeMode, boolean escrow, String placeOrderJson, Activity activity, boolean c2cMode, Dialog dialog) {
        // If placeOrderJson is not valid JSON, the escrow flag is not added and the text is sent
        // unchanged.
        String body = placeOrderJson;
        try {
            JSONObject json = new JSONObject(placeOrderJson);
            json.put("escrow", escrow);
            body = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        callPlaceAdvertisement("/xun/app/marketplace/advertisement/buy/create", body, tradeType, tradeMode, c2cMode, activity, dialog);
    }

    /**
     * Creates a sell advertisement from the prepared JSON. Broadcast as
     * "marketPlaceBuySellOrderAPIResult".
     */
    public static void callMarketPlaceSellOrder(String tradeType, String tradeMode, Boolean c2cMode, String placeOrderJson, Activity activity, Dialog dialog) {
        // c2cMode is a Boolean here and is unboxed when passed on, so a null value throws a
        // NullPointerException.
        callPlaceAdvertisement("/xun/app/marketplace/advertisement/sell/create", placeOrderJson, tradeType, tradeMode, c2cMode, activity, dialog);
    }

    /**
     * Asks the wallet relay for the nonce, contract and hexadecimal amount of a transfer of amount
     * (in whole coins, scaled by unitConversion) from the user's wallet to the escrow address.
     * Broadcast as "verifyInternalTransferAPIResult"; transactType is handed back as
     * "apiTransactType".
     */
    public static void signedSubmitEscrowTransaction(final int advertisementId, final int orderId, String amount, String cryptoCurrency, final String escrowAddress,
                                                     String walletType, String unitConversion, final String tradeType, Activity activity, final String transactType, final boolean c2cMode) {
        final XunApplication application = XunApplication.getContext();
        Log.d(tag, "signedSubmitEscrowTransaction " + cryptoCurrency + " | " + amount + " | " + transactType);

        // The values go to SecondCurlWebService as its input map for the relay command.
        Map<String, Object> params = new HashMap<>();
        try {
            // amount times unitConversion gives the amount in the coin's smallest unit, e.g. "0.5"
            // times "100000000" is 50000000.0; text that is not a number throws and ends in the
            // catch below.
            BigDecimal amountInUnits = new BigDecimal(amount).multiply(new BigDecimal(unitConversion));
            params.put("senderAddress", application.getCryptoPrivateAddress());
            params.put("receiverAddress", escrowAddress);
            // For bitcoin the amount must be whole: toBigIntegerExact turns 50000000.0 into
            // 50000000, but "0.123456789" gives 12345678.9, which throws and ends in the failure
            // broadcast.
            if (walletType.equals("bitcoin")) {
                params.put("amount", amountInUnits.toBigIntegerExact());
            } else {
                // Other wallets get plain decimal text: stripTrailingZeros turns 50000000.0 into
                // 5E+7, and toPlainString writes it as "50000000" rather than in exponent form.
                params.put("amount", amountInUnits.stripTrailingZeros().toPlainString());
            }
            params.put("walletType", walletType);
        } catch (Exception e) {
            e.printStackTrace();
            // This failure broadcast has no advertisement, order, address or transfer extras,
            // unlike the relay answer below, so receivers must not rely on them after a failed
            // conversion.
            Intent intent = new Intent("verifyInternalTransferAPIResult");
            intent.putExtra("apiResult", "failed");
            intent.putExtra("apiMessage", application.getString(R.string.buy_sell_ad_placed_failed));
            intent.putExtra("tradeType", tradeType);
            intent.putExtra("apiTransactType", transactType);
            intent.putExtra("c2cMode", c2cMode);
            sendBroadcast(intent);
            return;
        }

        // No loading dialog is shown for this relay call; the answer arrives through callRelay's
        // listener.
        callRelay("verifyInternalTransfer", params, new RelayListener() {
            @Override
            public void onRelayResult(boolean success, SecondCurlResponse response, JSONObject data) {
                Intent intent = new Intent("verifyInternalTransferAPIResult");
                intent.putExtra("apiResult", success ? "success" : "failed");
                intent.putExtra("apiMessage", response.getMessage());
                intent.putExtra("tradeType", tradeType);
                intent.putExtra("apiTransactType", transactType);
                intent.putExtra("c2cMode", c2cMode);
                intent.putExtra("advertisementId", advertisementId);
                intent.putExtra("orderId", orderId);
                // receiverInternalAddress, amountInHexaDecimal, nonce and contract together supply
                // every argument of signedCryptoTransaction except the private key.
                intent.putExtra("receiverInternalAddress", escrowAddress);
                // data is empty on failure or when the relay's data is not an object, so these
                // three extras are then ""; quotes are stripped because the amount is later padded
                // as bare hex digits.
                intent.putExtra("amountInHexaDecimal", data.optString("hexadecimalAmount").replace("\"", ""));
                intent.putExtra("nonce", data.optString("nonce"));
                intent.putExtra("contract", data.optString("contract"));
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Signs the token transfer of amountInHexaDecimal to receiverAddress on the given contract
     * with the private key. Returns the signed transaction as hex, or "" when signing fails.
     */
    public static String signedCryptoTransaction(String receiverAddress, String amountInHexaDecimal, String nonce, String contract, String privateKey) {
        try {
            // Quotes are removed first, then any hex prefix, leaving bare hex digits to pad.
            String address = receiverAddress.replace("\"", "");
            if (Utils.containsHexPrefix(address)) {
                address = Utils.cleanHexPrefix(address);
            }
            // The call data is the fixed prefix followed by two 64-digit hex words, the address
            // and the amount, each left-padded with zeros; e.g. amount "2710" becomes sixty zeros
            // followed by 2710.
            String data = "0x90b98a11" + StringUtils.leftPad(address, 64, "0") + StringUtils.leftPad(amountInHexaDecimal, 64, "0");
            // nonce is parsed as decimal, so an empty or hex nonce throws and the method returns
            // ""; the transaction sends zero native value to the contract, with its quotes
            // removed.
            RawTransaction rawTransaction = RawTransaction.createTransaction(
                    new BigInteger(nonce), gasPrice, gasLimit, contract.replace("\"", ""), BigInteger.ZERO, data);
            // A null from signing is turned into "" below, so callers only need to test for the
            // empty string.
            String signed = TransactionEncryption.signTransaction(rawTransaction, chainId, Utils.removeHexStringFormat(privateKey));
            return signed == null ? "" : signed;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Fetches a transaction token for a signed transfer. Broadcast as
     * "getTransactionTokenAPIResult" with transactionToken and the rawTransactionHash passed in.
     */
    public static void callGetTransactionTokenAPI(final String tradeType, final String rawTransactionHash, final int advertisementId, final int orderId, Activity activity,
                                                  final String transactType, final boolean c2cMode, Dialog dialog) {
        final XunApplication application = XunApplication.getContext();
        showLoading(activity, dialog);
        JSONObject json = new JSONObject();
        try {
            json.put("stream_jid", streamJid(application));
            // The body names only the user and the wallet address; rawTransactionHash is not sent
            // and is only carried through to the broadcast.
            json.put("internal_address", application.getCryptoPrivateAddress());
        } catch (Exception e) {
            e.printStackTrace();
        }
        callWebService("/xun/app/crypto/transaction/v2", CurlWebService.RequestMethod.POST, json.toString(), new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                // transferIntent adds the trade type, transact type, mode and ids, which
                // callInternalTransferAPI takes as its own parameters.
                Intent intent = transferIntent("getTransactionTokenAPIResult", success, response.getMessage(), tradeType, transactType, c2cMode, advertisementId, orderId);
                // jsonText turns a missing token into "" and a non-string one into its JSON text.
                intent.putExtra("transactionToken", jsonText(response.getData().get("transaction_token")));
                intent.putExtra("rawTransactionHash", rawTransactionHash);
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Sends the signed transfer through the wallet relay. Broadcast as
     * "internalTransferAPIResult" with the resulting transactionHash.
     */
    public static void callInternalTransferAPI(String rawTransactionHash, String transactionToken, final int advertisementId, final int orderId, final String tradeType,
                                               XunApplication application, Activity activity, final String transactType, final boolean c2cMode, Dialog dialog) {
        showLoading(activity, dialog);
        Map<String, Object> params = new HashMap<>();
        // rawTransactionHash is sent as signedTransactionData, together with the token from
        // callGetTransactionTokenAPI.
        params.put("signedTransactionData", rawTransactionHash);
        params.put("transactionToken", transactionToken);
        callRelay("internalTransfer", params, new RelayListener() {
            @Override
            public void onRelayResult(boolean success, SecondCurlResponse response, JSONObject data) {
                Intent intent = transferIntent("internalTransferAPIResult", success, response.getMessage(), tradeType, transactType, c2cMode, advertisementId, orderId);
                // transactionHash is "" when the relay fails or its data is not a JSON object; it
                // is the value callMarketOrderUpdateServerTransactionHash takes next.
                intent.putExtra("transactionHash", data.optString("transactionHash"));
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Tells the server the hash of the escrow (or fee) transfer of an order. Broadcast as
     * "marketOrderUpdateServerAPIResult".
     */
    public static void callMarketOrderUpdateServerTransactionHash(final int advertisementId, final int orderId, String transactionHash, final String tradeType, Activity activity,
                                                                  final String transactType, final boolean c2cMode, Dialog dialog) {
        final XunApplication application = XunApplication.getContext();
        showLoading(activity, dialog);
        JSONObject json = new JSONObject();
        try {
            json.put("stream_jid", streamJid(application));
            json.put("advertisement_id", advertisementId);
            json.put("order_id", orderId);
            json.put("transaction_hash", transactionHash);
            // transact_type is the same transactType passed down the whole chain; the server gets
            // it with the hash.
            json.put("transact_type", transactType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        callWebService("/xun/app/marketplace/order/transaction_hash/update", CurlWebService.RequestMethod.POST, json.toString(), new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                // Only the shared transfer extras are broadcast; the answer's data is not read.
                sendBroadcast(transferIntent("marketOrderUpdateServerAPIResult", success, response.getMessage(), tradeType, transactType, c2cMode, advertisementId, orderId));
            }
        });
    }

    /**
     * Cancels an order; besides marketplaceCancelOrderAPIResult, a map in the answer's data also
     * sends marketplaceEventCallback.
     */
    public static void callMarketplaceCancelOrder(String advertisementId, String orderNo, String source, Activity activity, Dialog dialog) {
        callOrderAction("/xun/app/marketplace/order/cancel", "marketplaceCancelOrderAPIResult", advertisementId, orderNo, source, activity, dialog);
    }

    /**
     * Marks an order as paid, with the same body and extras as every order action.
     */
    public static void callMarketplacePaidOrder(String advertisementId, String orderNo, String source, Activity activity, Dialog dialog) {
        callOrderAction("/xun/app/marketplace/order/paid", "marketplacePaidOrderAPIResult", advertisementId, orderNo, source, activity, dialog);
    }

    /**
     * Reminds the seller of an order; the result broadcast echoes source so the asking screen can
     * pick it out.
     */
    public static void callMarketplaceRemindSeller(String advertisementId, String orderNo, String source, Activity activity, Dialog dialog) {
        callOrderAction("/xun/app/marketplace/order/remind_seller", "marketplaceRemindSellerAPIResult", advertisementId, orderNo, source, activity, dialog);
    }

    /**
     * Releases the coins of an order; the result is marketplaceReleaseCoinsAPIResult, plus an
     * event broadcast when the data is a map.
     */
    public static void callMarketplaceReleaseCoins(String advertisementId, String orderNo, String source, Activity activity, Dialog dialog) {
        callOrderAction("/xun/app/marketplace/order/release_coins", "marketplaceReleaseCoinsAPIResult", advertisementId, orderNo, source, activity, dialog);
    }

    /**
     * Extends an order's time; the event broadcast carries the new expires_at when the answer has
     * it.
     */
    public static void callMarketplaceExtendTime(String advertisementId, String orderNo, String source, Activity activity, Dialog dialog) {
        callOrderAction("/xun/app/marketplace/order/extend_time", "marketplaceExtendTimeAPIResult", advertisementId, orderNo, source, activity, dialog);
    }

    /**
     * Rates the other party of a completed order. Broadcast as "marketplaceRatingAPIResult" with
     * the source; on success apiMessage is "success", otherwise the server message.
     */
    public static void callMarketplaceRating(String advertisementId, String orderNo, String username, String rating, final String source, Activity activity, Dialog dialog) {
        final XunApplication application = XunApplication.getContext();
        showLoading(activity, dialog);
        JSONObject json = new JSONObject();
        try {
            json.put("stream_jid", streamJid(application));
            json.put("advertisement_id", advertisementId);
            json.put("order_no", orderNo);
            json.put("username", username);
            // The rating goes in the body as the text the caller passes.
            json.put("rating", rating);
        } catch (Exception e) {
            e.printStackTrace();
        }
        callWebService("/xun/app/marketplace/order/rating", CurlWebService.RequestMethod.POST, json.toString(), new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                Intent intent = resultIntent("marketplaceRatingAPIResult", success, response);
                if (success) {
                    // On success receivers see the literal "success" instead of the server's
                    // message.
                    intent.putExtra("apiMessage", "success");
                }
                // source is echoed, so the screen that asked can tell its own answer apart.
                intent.putExtra("source", source);
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Reports the other party of an order. Broadcast as "marketplaceReportAPIResult".
     */
    public static void callMarketplaceReport(String advertisementId, String orderNo, String category, String description, Activity activity, Dialog dialog) {
        final XunApplication application = XunApplication.getContext();
        showLoading(activity, dialog);
        JSONObject json = new JSONObject();
        try {
            json.put("stream_jid", streamJid(application));
            json.put("advertisement_id", advertisementId);
            json.put("order_no", orderNo);
            json.put("category", category);
            json.put("description", description);
        } catch (Exception e) {
            e.printStackTrace();
        }
        callWebService("/xun/app/marketplace/order/report", CurlWebService.RequestMethod.POST, json.toString(), new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                // The report broadcast carries only apiResult and apiMessage.
                sendBroadcast(resultIntent("marketplaceReportAPIResult", success, response));
            }
        });
    }

    /**
     * Trade count and rating of a marketplace user. Broadcast as
     * "marketplaceUserSummaryAPIResult" with the source, userRating, maxRating and totalTrade. The
     * loading dialog is dismissed here, since the result opens a dialog of its own.
     */
    public static void callXunAPIUserSummary(final Activity activity, String encodeStreamJID, String encodeUsername, final String source, final Dialog dialog) {
        showLoading(activity, dialog);
        // Both values go into the URL as given, so the caller must encode the username as well as
        // the stream JID.
        String url = "/xun/app/marketplace/user/summary?stream_jid=" + encodeStreamJID + "&username=" + encodeUsername;
        callWebService(url, CurlWebService.RequestMethod.GET, "", new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                // Dismissed before the broadcast on both success and failure, unlike most calls
                // here, whose receivers dismiss it.
                dismissLoadingDialogMP(activity, dialog);
                // The summary is empty on failure, so userRating, maxRating and totalTrade are
                // then "".
                JSONObject summary = success ? toJSONObject(response.getData().get("data")) : new JSONObject();
                Intent intent = resultIntent("marketplaceUserSummaryAPIResult", success, response);
                intent.putExtra("source", source);
                intent.putExtra("userRating", summary.optString("user_rating"));
                intent.putExtra("maxRating", summary.optString("max_rating"));
                intent.putExtra("totalTrade", summary.optString("total_trade"));
                sendBroadcast(intent);
            }
        });
    }

    /**
     * The user's saved payment methods, broadcast as "GetUserPaymentMethodListing" with the list
     * under "BUNDLE"/"PAYMENTMETHOD_LIST" and the callback string passed in.
     */
    public static void callXunAPIGetUserPaymentMethodListing(final Activity activity, String encodeStreamJID, final String callback, final Dialog dialog) {
        showLoading(activity, dialog);
        String url = "/xun/app/marketplace/payment_method/user/listing?stream_jid=" + encodeStreamJID;
        callWebService(url, CurlWebService.RequestMethod.GET, "", new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                // Failure dismisses the dialog and shows a toast without any broadcast; success
                // leaves the dialog for the receiver.
                if (!success) {
                    dismissLoadingDialogMP(activity, dialog);
                    Toast.makeText(activity, response.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
                for (JSONObject item : jsonList(response.getData().get("payment_method_list"))) {
                    // toPaymentMethod sets the type, country and image; the rest comes from the
                    // saved record: id is its payment_method_id, recordId the record's own id,
                    // name the bank field and accountName the name field.
                    PaymentMethod paymentMethod = toPaymentMethod(item);
                    paymentMethod.setId(item.optString("payment_method_id"));
                    paymentMethod.setRecordId(item.optString("id"));
                    paymentMethod.setName(item.optString("bank"));
                    paymentMethod.setAccountName(item.optString("name"));
                    paymentMethod.setAccountNo(item.optString("account_no"));
                    paymentMethod.setQrCodeString(item.optString("qr_code"));
                    paymentMethods.add(paymentMethod);
                }
                Intent intent = new Intent("GetUserPaymentMethodListing");
                Bundle bundle = new Bundle();
                // The bundle key here is BUNDLE in upper case, unlike the lower-case bundle of the
                // listing broadcasts.
                bundle.putSerializable("PAYMENTMETHOD_LIST", paymentMethods);
                intent.putExtra("BUNDLE", bundle);
                // callback is echoed unchanged, so one receiver can handle answers to different
                // requests.
                intent.putExtra("callback", callback);
                sendBroadcast(intent);
            }
        });
    }

    /**
     * All payment methods the marketplace offers, broadcast as "GetPaymentMethodListing":
     * "allPaymentMethodList" holds them all and "hmPaymentTypeSet" maps each payment type either
     * to a map of country to that country's methods, or (for a type without countries) to its one
     * method.
     */
    public static void callXunAPIGetPaymentMethodListingV2(final Context context, String encodeStreamJID) {
        // No dialog; failure only shows a toast with the application context and broadcasts
        // nothing.
        String url = "/xun/app/marketplace/payment_method/listing?stream_jid=" + encodeStreamJID;
        callWebService(url, CurlWebService.RequestMethod.GET, "", new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                if (!success) {
                    Toast.makeText(context.getApplicationContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                ArrayList<PaymentMethod> allPaymentMethods = new ArrayList<>();
                HashMap<String, Object> paymentTypeSet = new HashMap<>();
                // E.g. two "bank" methods for "MY" and one "crypto" method without a country give
                // bank mapped to a map of MY to both bank methods, and crypto mapped to that one
                // method.
                for (JSONObject item : jsonList(response.getData().get("payment_method_list"))) {
                    PaymentMethod paymentMethod = toPaymentMethod(item);
                    paymentMethod.setId(item.optString("id"));
                    paymentMethod.setName(item.optString("name"));
                    allPaymentMethods.add(paymentMethod);

                    String paymentType = item.optString("payment_type");
                    // getCountry is never null here, since toPaymentMethod sets it from optString,
                    // which gives "" for a missing key; a method without a country is stored
                    // directly under its type.
                    if (paymentMethod.getCountry().isEmpty()) {
                        paymentTypeSet.put(paymentType, paymentMethod);
                    } else {
                        HashMap<String, ArrayList<PaymentMethod>> countryMap;
                        // instanceof HashMap tells a country map from a single method stored
                        // earlier; if one type mixes both, a later countryless item replaces the
                        // map and a later country item replaces that method with a new map, so the
                        // outcome depends on item order.
                        if (paymentTypeSet.get(paymentType) instanceof HashMap) {
                            countryMap = (HashMap<String, ArrayList<PaymentMethod>>) paymentTypeSet.get(paymentType);
                        } else {
                            countryMap = new HashMap<>();
                            paymentTypeSet.put(paymentType, countryMap);
                        }
                        // Each country's list keeps the order the server sent.
                        if (!countryMap.containsKey(paymentMethod.getCountry())) {
                            countryMap.put(paymentMethod.getCountry(), new ArrayList<PaymentMethod>());
                        }
                        countryMap.get(paymentMethod.getCountry()).add(paymentMethod);
                    }
                }
                Intent intent = new Intent("GetPaymentMethodListing");
                // Receivers must check each value's type, since a type maps either to a country
                // map or to one PaymentMethod.
                intent.putExtra("hmPaymentTypeSet", paymentTypeSet);
                intent.putExtra("allPaymentMethodList", allPaymentMethods);
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Saves a payment method for the user. On success "EndAddPaymentMethod" is broadcast with the
     * saved values and the new recordId; on failure the server message is shown.
     */
    public static void callXunAPIAddPaymentMethod(final Activity activity, final JSONObject jsonInput, final Dialog dialog) {
        showLoading(activity, dialog);
        callWebService("/xun/marketplace/payment_method/user/add", CurlWebService.RequestMethod.POST, jsonInput.toString(), new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                if (!success) {
                    dismissLoadingDialogMP(activity, dialog);
                    Toast.makeText(activity, response.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent("EndAddPaymentMethod");
                // Only the new record's id comes from the response; every other extra is copied
                // back from the request body, so the receiver sees what was sent.
                intent.putExtra("recordId", toJSONObject(response.getData().get("data")).optString("id"));
                intent.putExtra("pmId", jsonInput.optString("payment_method_id"));
                intent.putExtra("pmAccName", jsonInput.optString("name"));
                intent.putExtra("accNo", jsonInput.optString("account_no"));
                intent.putExtra("qrCodeString", jsonInput.optString("qr_code"));
                intent.putExtra("country", jsonInput.optString("country"));
                intent.putExtra("bank", jsonInput.optString("bank"));
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Deletes one of the user's payment methods. On success "EndDeletePaymentMethod" is broadcast
     * with the record id as "deletePMId"; on failure the server message is shown.
     */
    public static void callXunAPIDeletePaymentMethod(final Activity activity, JSONObject jsonInput, final String recordId, final Dialog dialog) {
        showLoading(activity, dialog);
        callWebService("/xun/app/marketplace/payment_method/user/remove", CurlWebService.RequestMethod.POST, jsonInput.toString(), new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                if (!success) {
                    dismissLoadingDialogMP(activity, dialog);
                    Toast.makeText(activity, response.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent("EndDeletePaymentMethod");
                // recordId is not read from the body; the caller passes it separately and it is
                // echoed back as deletePMId.
                intent.putExtra("deletePMId", recordId);
                sendBroadcast(intent);
            }
        });
    }

    // ========================= Values and display =========================

    /**
     * The value under key in a JSON object text, or "" when the text is not a JSON object or has
     * no such key. A key differing only in case also matches.
     */
    public static String getMarketplaceValueFromKey(String json, String key) {
        // A null text or key gives "" without parsing.
        if (json == null || key == null) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            // An exact key wins; otherwise the first key that matches ignoring case, in the
            // object's key order, is used, e.g. {"USD":"4.1"} with key "usd" gives "4.1".
            if (jsonObject.has(key)) {
                return jsonObject.optString(key);
            }
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if (k.equalsIgnoreCase(key)) {
                    return jsonObject.optString(k);
                }
            }
        } catch (Exception e) {
            // Text that is not a JSON object ends here and gives "".
            Log.d(tag, "getMarketplaceValueFromKey: " + e.getMessage());
        }
        return "";
    }

    /**
     * Splits a comma separated list such as "USD, MYR" into its trimmed items.
     */
    public static String[] convertStringToArrayString(String value) {
        // split drops trailing empty items, so "USD,MYR," gives two items, while "" gives one
        // empty item and null throws.
        String[] items = value.split(",");
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }

    /**
     * Joins items with ", ", the reverse of convertStringToArrayString.
     */
    public static String convertArrayStringToString(String[] items) {
        // A null array gives null; null elements become empty text between the separators.
        return StringUtils.join(items, ", ");
    }

    /**
     * Icon of a payment method: the drawable named after it (lower case, spaces as underscores),
     * else the default coin icon for the "escrow" set or the default bank icon for "bank".
     */
    public static int getDrawableImage(String name, String type) {
        // Any type other than "escrow" falls back to the bank icon, not only "bank".
        int fallback = type.equals("escrow") ? R.drawable.default_coin_icon : R.drawable.default_bank;
        return findDrawable(name, fallback);
    }

    /**
     * Icon of a currency by its symbol, else the default coin icon. The type ("currency" or
     * "cryptocurrency") only matters for the log.
     */
    public static int getCoinImage(String type, String symbol) {
        Log.d(tag, "getCoinImage " + type + " | " + symbol);
        // The symbol is looked up as a drawable name the same way as payment methods, e.g. "USD"
        // as usd.
        return findDrawable(symbol, R.drawable.default_coin_icon);
    }

    /**
     * Display text of an advertisement or order status, e.g. "pending_payment" gives
     * "Pending Payment". The seller of an order (the owner of a sell advertisement, or whoever
     * orders on a buy one) sees the two pending states the other way round, as the order screen's
     * actions do.
     */
    public static String getListingStatus(String status, boolean isOwner, String type) {
        // A null status gives "" because value stays empty.
        String value = status == null ? "" : status.toLowerCase();
        boolean isBuyType = type != null && type.toLowerCase().equals("buy");
        // The user is the seller when exactly one of isOwner and a buy type holds: the owner of a
        // sell advertisement (true, false) or a non-owner on a buy one (false, true).
        boolean isSeller = isOwner != isBuyType;
        if (isSeller) {
            // Only the two pending states swap; e.g. a seller's pending_payment is shown as
            // Pending Fund In.
            if (value.equals("pending_payment")) {
                value = "pending_fund_in";
            } else if (value.equals("pending_fund_in")) {
                value = "pending_payment";
            }
        }
        StringBuilder display = new StringBuilder();
        // Words are joined with single spaces; empty parts from doubled or leading underscores are
        // skipped.
        for (String word : value.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (display.length() > 0) {
                display.append(" ");
            }
            // Only the first letter is raised; the rest stays lower case from above, e.g.
            // coin_released gives Coin Released.
            display.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return display.toString();
    }

    /**
     * Text colour of a status: green when done or active, red when cancelled, expired or
     * inactive, gold while pending.
     */
    public static int getListingColor(String status, Context context) {
        // Matching ignores case; null and any status not listed, including every pending one, fall
        // to gold.
        String value = status == null ? "" : status.toLowerCase();
        switch (value) {
            case "active":
            case "completed":
            case "coin_released":
            case "completed_escrow":
            case "refund_successful":
                return ContextCompat.getColor(context, R.color.xun_green);
            case "cancelled":
            case "expired":
            case "inactive":
                return ContextCompat.getColor(context, R.color.red);
            default:
                return ContextCompat.getColor(context, R.color.xun_gold);
        }
    }

    /**
     * A server time such as "2019-01-31T16:00:00Z" (UTC) as local "yyyy-MM-dd HH:mm:ss"; text in
     * any other form is returned unchanged.
     */
    public static String getLocalExpiredDate(String utcDate) {
        try {
            // The pattern requires the literal T and Z, so text without them throws a
            // ParseException and is returned unchanged below.
            SimpleDateFormat utcFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // Parsing in UTC and formatting in the default zone shifts the time, e.g. 16:00:00Z
            // shows as 00:00:00 of the next day on a device eight hours ahead of UTC.
            utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = utcFormatter.parse(utcDate);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        } catch (Exception e) {
            // Also catches null input, which is then returned as null.
            return utcDate;
        }
    }

    /**
     * Time left until an active advertisement expires, e.g. "2d 3h 15m left". Returns "" when the
     * advertisement is not active or has no time left.
     */
    public static String calTimeLeft(Context context, Date expiredDate, Date currentDate, Advertisement advertisement) {
        // Only active advertisements, matched ignoring case, get a countdown.
        if (advertisement.getStatus() == null || !advertisement.getStatus().toLowerCase().equals("active")) {
            return "";
        }
        // Whole minutes, truncated, so less than a minute left gives 0 and then "".
        long minutesLeft = (expiredDate.getTime() - currentDate.getTime()) / 60000;
        if (minutesLeft <= 0) {
            return "";
        }
        // E.g. 3075 minutes: 3075 / 1440 = 2 days, 3075 / 60 = 51 and 51 % 24 = 3 hours, 3075 % 60
        // = 15 minutes, giving "2d 3h 15m left".
        long days = minutesLeft / (24 * 60);
        long hours = (minutesLeft / 60) % 24;
        long minutes = minutesLeft % 60;
        // Once days show, hours and minutes show too, even as 0h or 0m.
        if (days > 0) {
            return days + "d " + hours + "h " + minutes + "m left";
        }
        // Without days, hours show only when nonzero, so 45 minutes gives "45m left".
        if (hours > 0) {
            return hours + "h " + minutes + "m left";
        }
        return minutes + "m left";
    }

    /**
     * Shows the saved profile picture of a marketplace user, or the default picture.
     */
    public static void displayMarketplaceUserImage(Context context, String username, ImageView imageView) {
        // Pictures sit in the app's private profile_picture folder, named after the username plus
        // _image.png.
        File folder = new ContextWrapper(context.getApplicationContext()).getDir("profile_picture", Context.MODE_PRIVATE);
        File picture = new File(folder, username + "_image.png");
        Bitmap bitmap = null;
        if (picture.exists()) {
            // A file that can't be read or decoded leaves bitmap null, and default_pic is shown
            // instead.
            byte[] buffer = General.readImageFile(picture.toString());
            if (buffer != null) {
                bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            }
        }
        if (bitmap != null) {
            // A found picture is shown with rounded corners from General.getRoundedCornerBitmap.
            imageView.setImageBitmap(General.getRoundedCornerBitmap(bitmap));
        } else {
            imageView.setImageResource(R.drawable.default_pic);
        }
    }

    // ========================= Loading dialog =========================

    public static Dialog setupLoadingDialog(Context context) {
        // Each call builds a new LoadingDialog; showing and dismissing work on the instance passed
        // in, so a screen must pass the same one to both.
        return new LoadingDialog(context);
    }

    /**
     * Shows the dialog with the message (none when null), unless the activity is finishing or the
     * dialog is already showing.
     */
    public static void displayLoadingDialogMP(String message, Activity activity, Dialog loadingDialog) {
        try {
            // Nothing happens for a null or finishing activity, a null dialog or one already
            // showing, so repeated calls don't stack.
            if (activity != null && !activity.isFinishing() && loadingDialog != null && !loadingDialog.isShowing()) {
                // When the dialog's layout has no loadingText view, the message is ignored and the
                // dialog still shows.
                TextView loadingText = loadingDialog.findViewById(R.id.loadingText);
                if (loadingText != null) {
                    loadingText.setVisibility(message != null ? View.VISIBLE : View.GONE);
                    loadingText.setText(message != null ? message : "");
                }
                loadingDialog.show();
            }
        } catch (Exception e) {
            // Any error from showing, such as a window that is gone, is printed and swallowed.
            e.printStackTrace();
        }
    }

    /**
     * Dismisses only a showing dialog of a live activity; failures are printed and ignored, so
     * calling it twice does no harm.
     */
    public static void dismissLoadingDialogMP(Activity activity, Dialog loadingDialog) {
        try {
            if (activity != null && !activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ========================= Internals =========================

    private static void showLoading(Context context, Dialog dialog) {
        // A dialog needs an Activity window; any other context skips it.
        if (context instanceof Activity) {
            displayLoadingDialogMP(null, (Activity) context, dialog);
        }
    }

    private static String streamJid(XunApplication application) {
        // BuildConfig.host follows the "@", forming the JID that JSON bodies carry.
        return application.getUsername() + "@" + BuildConfig.host;
    }

    private static void sendBroadcast(Intent intent) {
        // Uses the application's LocalBroadcastManager, so the broadcast goes out whichever
        // screen's context started the call.
        LocalBroadcastManager.getInstance(XunApplication.getContext()).sendBroadcast(intent);
    }

    private static void callWebService(String url, CurlWebService.RequestMethod requestMethod, String jsonInput, final ResultListener listener) {
        Log.d(tag, "call " + requestMethod + " " + url);
        // A new CurlWebService for each call, since an AsyncTask can run only once.
        CurlWebService curlWebService = new CurlWebService(XunApplication.getContext().getApplicationContext());
        curlWebService.setUrl(url);
        curlWebService.setRequestMethod(requestMethod);
        // GET calls pass "" as the body.
        curlWebService.setJSONInput(jsonInput);
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                listener.onResult(true, response);
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                listener.onResult(false, response);
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                listener.onResult(false, response);
            }
        });
        // Runs on the thread pool, so several requests can be under way at once and their answers
        // can arrive in any order.
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Like ResultListener, plus data: the relay's data text parsed as a JSONObject, never null.
     */
    private interface RelayListener {
        void onRelayResult(boolean success, SecondCurlResponse response, JSONObject data);
    }

    private static void callRelay(String command, Map<String, Object> params, final RelayListener listener) {
        XunApplication application = XunApplication.getContext();
        // A new SecondCurlWebService for each command, given both the application and its context.
        SecondCurlWebService secondCurlWebService = new SecondCurlWebService(application, application.getApplicationContext());
        secondCurlWebService.setUrl(RELAY_URL);
        // command names the relay action; params become its input map.
        secondCurlWebService.setCommand(command);
        secondCurlWebService.setInputMap(params);
        secondCurlWebService.setSecondCurlWebServiceListener(new SecondCurlWebService.SecondCurlWebServiceListener() {
            @Override
            public void onTaskCompleted(SecondCurlResponse response) {
                JSONObject data = new JSONObject();
                try {
                    // A null or non-object data text leaves the empty object, and the call still
                    // reports success.
                    data = new JSONObject(response.getData());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.onRelayResult(true, response, data);
            }

            @Override
            public void onTaskError(SecondCurlResponse response) {
                listener.onRelayResult(false, response, new JSONObject());
            }

            @Override
            public void onConnectionError(SecondCurlResponse response) {
                listener.onRelayResult(false, response, new JSONObject());
            }
        });
        secondCurlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void callPlaceAdvertisement(String url, String body, final String tradeType, String tradeMode, final boolean c2cMode, Activity activity, Dialog dialog) {
        Log.d(tag, "place advertisement " + tradeType + " | " + tradeMode + " | c2c " + c2cMode);
        showLoading(activity, dialog);
        callWebService(url, CurlWebService.RequestMethod.POST, body, new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                // ads is empty on failure, so the advertisement, order, escrow, quantity and fee
                // extras are then "".
                JSONObject ads = success ? toJSONObject(response.getData().get("data")) : new JSONObject();
                Intent intent = resultIntent("marketPlaceBuySellOrderAPIResult", success, response);
                intent.putExtra("tradeType", tradeType);
                intent.putExtra("c2cMode", c2cMode);
                intent.putExtra("apiAdvertisementId", ads.optString("advertisement_id"));
                intent.putExtra("apiAdvertisementOrderId", ads.optString("order_id"));
                intent.putExtra("apiEscrowAddress", ads.optString("escrow_address"));
                intent.putExtra("apiQuantity", ads.optString("quantity"));
                intent.putExtra("apiTradingFee", ads.optString("trading_fee"));
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Shared by the five order actions: the same body and echoed extras, with only the path and
     * action differing.
     */
    private static void callOrderAction(String url, final String action, final String advertisementId, final String orderNo, final String source, Activity activity, Dialog dialog) {
        final XunApplication application = XunApplication.getContext();
        showLoading(activity, dialog);
        JSONObject json = new JSONObject();
        try {
            json.put("stream_jid", streamJid(application));
            json.put("advertisement_id", advertisementId);
            // The order number is sent as order_no, as text.
            json.put("order_no", orderNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        callWebService(url, CurlWebService.RequestMethod.POST, json.toString(), new ResultListener() {
            @Override
            public void onResult(boolean success, CurlResponse response) {
                // The result broadcast always goes first, then the event broadcast when there is
                // one.
                Intent intent = resultIntent(action, success, response);
                intent.putExtra("advertisementID", advertisementId);
                intent.putExtra("orderID", orderNo);
                intent.putExtra("source", source);
                sendBroadcast(intent);
                // The answer names the order's event (its new status, or the extended expiry),
                // which the order's screens take as "marketplaceEventCallback".
                Object event = success ? response.getData().get("data") : null;
                // Only data that is a Map sends the event; any other shape, including a JSONObject
                // or a missing value, sends none.
                if (event instanceof Map) {
                    Intent eventIntent = new Intent("marketplaceEventCallback");
                    // A missing event_type or expires_at gives "", since jsonText turns null into
                    // empty text.
                    eventIntent.putExtra("eventType", jsonText(((Map) event).get("event_type")));
                    eventIntent.putExtra("orderId", orderNo);
                    eventIntent.putExtra("expiresAt", jsonText(((Map) event).get("expires_at")));
                    sendBroadcast(eventIntent);
                }
            }
        });
    }

    /**
     * Shared start of most result broadcasts: apiResult with a capital R, and a null server
     * message turned into "".
     */
    private static Intent resultIntent(String action, boolean success, CurlResponse response) {
        Intent intent = new Intent(action);
        intent.putExtra("apiResult", success ? "success" : "failed");
        intent.putExtra("apiMessage", response.getMessage() != null ? response.getMessage() : "");
        return intent;
    }

    /**
     * Extras shared by every escrow transfer step; here the ids are ints, while the order actions
     * send them as strings.
     */
    private static Intent transferIntent(String action, boolean success, String message, String tradeType, String transactType, boolean c2cMode, int advertisementId, int orderId) {
        Intent intent = new Intent(action);
        intent.putExtra("apiResult", success ? "success" : "failed");
        intent.putExtra("apiMessage", message != null ? message : "");
        intent.putExtra("tradeType", tradeType);
        intent.putExtra("apiTransactType", transactType);
        intent.putExtra("c2cMode", c2cMode);
        intent.putExtra("advertisementId", advertisementId);
        intent.putExtra("orderId", orderId);
        return intent;
    }

    /**
     * Builds both order listing broadcasts; the two differ only in listKey, isOwner and the type
     * echoed.
     */
    private static Intent orderListingIntent(String action, String listKey, boolean isOwner, boolean success, CurlResponse response, String status, String lastId, String type) {
        Intent intent = resultIntent(action, success, response);
        intent.putExtra("APIStatus", status);
        intent.putExtra("APILastId", lastId);
        intent.putExtra("APIType", type);
        Bundle bundle = new Bundle();
        if (success) {
            // The application resolves each coin's short name in the loop below.
            XunApplication application = XunApplication.getContext();
            ArrayList<Order> orders = new ArrayList<>();
            for (JSONObject item : jsonList(response.getData().get("order_list"))) {
                Order order = new Order();
                // The type is capitalised first, e.g. "sell" gives "Sell" with reverse "Buy", and
                // the same text feeds getListingStatus.
                String orderType = capitalize(item.optString("type"));
                order.setId(item.optString("id"));
                order.setOrderNo(item.optString("order_no"));
                order.setAdvertisementId(item.optString("advertisement_id"));
                order.setUsername(item.optString("username"));
                order.setNickname(item.optString("nickname"));
                order.setType(orderType);
                order.setTypeReversed(reverseType(orderType));
                order.setCurrency(item.optString("currency"));
                order.setCryptoCurrency(item.optString("crypto_currency"));
                // The short name found under cryptocurrencyShortName is upper-cased, so a null
                // name would throw here.
                order.setCryptoCurrShortName(application.getMarketplaceCurrencyName("cryptocurrencyShortName", item.optString("crypto_currency")).toUpperCase());
                order.setAmount(item.optString("amount"));
                order.setPrice(item.optString("price"));
                order.setQuantity(item.optString("quantity"));
                order.setStatus(item.optString("status"));
                order.setStatusDisplay(getListingStatus(item.optString("status"), isOwner, orderType));
                order.setHasRated(item.optString("has_rated"));
                order.setCreatedAt(item.optString("created_at"));
                order.setExpiredAt(item.optString("expired_at"));
                order.setTotalTrade(item.optString("total_trade"));
                order.setUserRating(item.optString("user_rating"));
                order.setMaxRating(item.optString("max_rating"));
                order.setPaymentMethod(item.optString("payment_method"));
                order.setInfo(item.optString("info"));
                order.setRemarks(item.optString("remarks"));
                orders.add(order);
            }
            // A failed answer leaves the bundle empty but still attached.
            bundle.putSerializable(listKey, orders);
        }
        intent.putExtra("bundle", bundle);
        return intent;
    }

    /**
     * Maps one item from either the listing or the detail answer into an Advertisement, with the
     * type capitalised and its reverse set.
     */
    private static Advertisement toAdvertisement(JSONObject item) {
        XunApplication application = XunApplication.getContext();
        Advertisement advertisement = new Advertisement();
        String type = capitalize(item.optString("type"));
        advertisement.setId(item.optString("id"));
        advertisement.setType(type);
        advertisement.setTypeReversed(reverseType(type));
        advertisement.setCurrency(item.optString("currency"));
        advertisement.setCryptoCurrShortName(application.getMarketplaceCurrencyName("cryptocurrencyShortName", item.optString("crypto_currency")).toUpperCase());
        advertisement.setStatus(item.optString("status"));
        advertisement.setCreatedAt(item.optString("created_at"));
        advertisement.setExpiredAt(item.optString("expired_at"));
        advertisement.setPrice(item.optString("price"));
        advertisement.setMin(item.optString("min"));
        advertisement.setMax(item.optString("max"));
        advertisement.setMinCryptoCurr(item.optString("min_cryptocurrency"));
        advertisement.setMaxCryptoCurr(item.optString("max_cryptocurrency"));
        advertisement.setQuantity(item.optString("quantity"));
        advertisement.setQtyLeft(item.optString("qty_left"));
        advertisement.setQtyTradedCryptoCurrency(item.optString("qty_traded_cryptocurrency"));
        advertisement.setQtyTradedCurrency(item.optString("qty_traded_currency"));
        advertisement.setTotalOrder(item.optString("total_order"));
        // order_list is kept as text, which for a nested list is its JSON form.
        advertisement.setOrderList(item.optString("order_list"));
        advertisement.setPaymentMethod(item.optString("payment_method"));
        advertisement.setTradingFee(item.optString("trading_fee"));
        advertisement.setInfo(item.optString("info"));
        advertisement.setRemark(item.optString("remarks"));
        return advertisement;
    }

    /**
     * Sets only the fields both payment method listings share; each caller sets ids and names from
     * its own keys.
     */
    private static PaymentMethod toPaymentMethod(JSONObject item) {
        PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.setPaymentType(item.optString("payment_type"));
        paymentMethod.setCountry(item.optString("country"));
        paymentMethod.setImage(item.optString("image"));
        return paymentMethod;
    }

    /**
     * A null or non-list value gives an empty list.
     */
    private static ArrayList<MarketplaceCurrencyListing> currencyListing(Object value) {
        ArrayList<MarketplaceCurrencyListing> listings = new ArrayList<>();
        for (JSONObject item : jsonList(value)) {
            MarketplaceCurrencyListing listing = new MarketplaceCurrencyListing();
            listing.setCurrencyId(item.optString("currency_id"));
            listing.setName(item.optString("name"));
            listing.setSymbol(item.optString("symbol"));
            listing.setImage(item.optString("image"));
            listing.setType(item.optString("type"));
            listings.add(listing);
        }
        return listings;
    }

    /**
     * An empty or null name skips the lookup.
     */
    private static int findDrawable(String name, int fallback) {
        if (name == null || name.isEmpty()) {
            return fallback;
        }
        XunApplication application = XunApplication.getContext();
        // getIdentifier returns 0 when no drawable has the name; e.g. "Bank Transfer" is looked up
        // as bank_transfer.
        int id = application.getResources().getIdentifier(name.trim().toLowerCase().replace(" ", "_"), "drawable", application.getPackageName());
        return id != 0 ? id : fallback;
    }

    /**
     * Raises the first letter and lowers the rest, e.g. "bUY" gives "Buy"; null or "" gives "".
     */
    private static String capitalize(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1).toLowerCase();
    }

    /**
     * Anything that is not buy, ignoring case and including "", reverses to "Buy".
     */
    private static String reverseType(String type) {
        return type.equalsIgnoreCase("buy") ? "Sell" : "Buy";
    }

    /**
     * The items of a response list: CurlWebService keeps top-level lists of objects as
     * JSONObjects, while lists inside an object arrive as Gson maps.
     */
    private static List<JSONObject> jsonList(Object value) {
        List<JSONObject> result = new ArrayList<>();
        // Anything but a List, including null or a JSONArray, gives an empty list.
        if (value instanceof List) {
            for (Object item : (List) value) {
                JSONObject jsonObject = toJSONObject(item);
                // Items toJSONObject cannot read come back empty and are dropped here, together
                // with objects that really are empty.
                if (jsonObject.length() > 0) {
                    result.add(jsonObject);
                }
            }
        }
        return result;
    }

    /**
     * A response object as JSONObject. Nested objects and lists stay readable as JSON text
     * through optString.
     */
    private static JSONObject toJSONObject(Object value) {
        try {
            // A JSONObject is returned as it is.
            if (value instanceof JSONObject) {
                return (JSONObject) value;
            }
            if (value instanceof Map) {
                JSONObject jsonObject = new JSONObject();
                for (Object entry : ((Map) value).entrySet()) {
                    Map.Entry e = (Map.Entry) entry;
                    // Each value goes through jsonText, so nested maps and lists become JSON text,
                    // a string stays itself and null becomes "".
                    jsonObject.put(String.valueOf(e.getKey()), jsonText(e.getValue()));
                }
                return jsonObject;
            }
            // A string is parsed as JSON object text; other text throws and gives an empty object.
            if (value instanceof String) {
                return new JSONObject((String) value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * null gives "", a string comes back without quotes, org.json values use their own toString,
     * and any other value, such as a map, list, number or boolean, goes through Gson, e.g. true
     * gives "true".
     */
    private static String jsonText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        return new Gson().toJson(value);
    }
}

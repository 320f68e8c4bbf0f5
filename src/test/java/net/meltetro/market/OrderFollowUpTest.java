package net.meltetro.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.activity.Chat2Activity;
import net.meltetro.activity.ManageAdvertisementActivity;
import net.meltetro.activity.ManageOrdersActivity;
import net.meltetro.activity.OrderDetailActivity;
import net.meltetro.activity.ReportUserActivity;
import net.meltetro.receiver.NotificationReceiver;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.BackendMarket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Job 33: the owner of an advertisement follows an order on it from the order's chat. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class OrderFollowUpTest {

    @Test
    public void buyerPaysAndRemindsThenReportsFromTheOrderDetail() throws Exception {
        Chat2Activity chat = orderChat("+601250011", "buy", "+601250911");
        // The owner of a buy advertisement is the buyer: the order awaits the payment.
        assertTrue(AppDriver.texts(chat).contains("Pending Payment"));
        Menu menu = shadowOf(chat).getOptionsMenu();
        assertTrue(menu.findItem(R.id.chat2MenuPaidOrder).isVisible());
        assertFalse(menu.findItem(R.id.chat2MenuReleaseCoins).isVisible());
        shadowOf(chat).clickMenuItem(R.id.chat2MenuPaidOrder);
        Market.tapButton(Market.dialogSaying(10000, "Order marked as paid."), DialogInterface.BUTTON_POSITIVE);
        assertEquals("paid", order("+601250911").get("status").getAsString());
        // Paid now, the chat offers the reminder instead.
        assertTrue(AppDriver.waitUntil(2000, () -> menu.findItem(R.id.chat2MenuRemindSeller).isVisible()));
        assertFalse(menu.findItem(R.id.chat2MenuPaidOrder).isVisible());
        shadowOf(chat).clickMenuItem(R.id.chat2MenuRemindSeller);
        assertTrue(AppDriver.waitUntil(10000, () -> AppDriver.texts(chat).contains(chat.getString(R.string.escrow_chatroom_remind_message, "ethereum"))));

        // The order bar opens the order's detail, which reports the seller.
        AppDriver.tap(chat.findViewById(R.id.chat2MarketplaceBar));
        Activity detail = AppDriver.follow(OrderDetailActivity.class, 2000);
        assertTrue(AppDriver.texts(detail).contains("Paid"));
        shadowOf(detail).clickMenuItem(R.id.marketplaceReport);
        Activity report = AppDriver.follow(ReportUserActivity.class, 2000);
        AppDriver.tap(report.findViewById(R.id.llReportUserOption));
        ((android.widget.TextView) report.findViewById(R.id.etIssueDescription)).setText("No coins after paying.");
        AppDriver.tap(report.findViewById(R.id.btnToConfirmation));
        Market.dialogSaying(10000, "Your report has been sent.");
    }

    @Test
    public void sellerExtendsTheTimeThenReleasesAndRates() throws Exception {
        Chat2Activity chat = orderChat("+601250012", "sell", "+601250912");
        Menu menu = shadowOf(chat).getOptionsMenu();
        assertFalse(menu.findItem(R.id.chat2MenuPaidOrder).isVisible());
        String expiry = order("+601250912").get("expired_at").getAsString();
        shadowOf(chat).clickMenuItem(R.id.chat2MenuExtendTime);
        Market.tapButton(Market.dialogSaying(10000, "Time extended."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(order("+601250912").get("expired_at").getAsString().compareTo(expiry) > 0);

        // The buyer pays meanwhile; the seller sees it when the chat is opened again.
        BackendMarket.markPaid(order("+601250912").get("id").getAsInt());
        chat.finish();
        chat = reopenOrderChat();
        Chat2Activity paid = chat;
        Menu paidMenu = shadowOf(paid).getOptionsMenu();
        assertTrue(paidMenu.findItem(R.id.chat2MenuReleaseCoins).isVisible());
        shadowOf(paid).clickMenuItem(R.id.chat2MenuReleaseCoins);
        Market.tapButton(Market.dialogSaying(10000, "Coins released."), DialogInterface.BUTTON_POSITIVE);
        assertEquals("completed", order("+601250912").get("status").getAsString());

        assertTrue(AppDriver.waitUntil(2000, () -> paidMenu.findItem(R.id.chat2MenuRate).isVisible()));
        shadowOf(paid).clickMenuItem(R.id.chat2MenuRate);
        assertTrue(AppDriver.waitUntil(10000, () -> Market.dialog() instanceof AlertDialog
                && Market.dialog().findViewById(R.id.chat2RatingBar) != null));
        ((android.widget.RatingBar) Market.dialog().findViewById(R.id.chat2RatingBar)).setRating(4);
        Market.tapButton((AlertDialog) Market.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.waitUntil(10000, () -> "4".equals(order("+601250912").has("rating") ? order("+601250912").get("rating").getAsString() : "")));
    }

    @Test
    public void theOrderNotificationOpensTheOrdersChat() throws Exception {
        AppDriver.startHosts();
        Backend.account("+601250913");
        int ad = BackendMarket.advertise("+601250913", "sell", "MYR", "ethereum", "1000", "100", "2000", "1");
        Activity home = Market.xChange("+601250015", "Lim");
        int order = BackendMarket.order("+601250015", ad, "0.5");
        // The seller writes in the order's chat while the buyer is elsewhere: the message is
        // handed to the notification receiver as the chat's messages are.
        Intent message = new Intent(home, NotificationReceiver.class);
        message.setAction("notification");
        message.putExtra("chatroomID", order + "@" + BuildConfig.marketplace_host);
        message.putExtra("messageID", 7);
        message.putExtra("title", "Order " + order);
        message.putExtra("message", "Please pay within 15 minutes.");
        message.putExtra("chatroomType", "marketplace");
        message.putExtra("showNotification", true);
        message.putExtra("ringtone", "");
        message.putExtra("contentType", "text");
        message.putExtra("marketplaceSenderNickname", "Chen");
        message.putExtra("marketplaceDetail", "{\"id\":\"" + ad + "\",\"ownerUsername\":\"+601250913\",\"ownerNickname\":\"Chen\"}");
        home.sendBroadcast(message);
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppDriver.waitUntil(5000, () -> !shadowOf(notifications).getAllNotifications().isEmpty()));

        // The user taps it.
        PendingIntent tapped = shadowOf(notifications).getAllNotifications().get(0).contentIntent;
        AppDriver.open(shadowOf(tapped).getSavedIntents()[0]);
        Chat2Activity chat = AppDriver.follow(Chat2Activity.class, 5000);
        assertEquals(order + "@" + BuildConfig.marketplace_host, chat.getIntent().getStringExtra("chatroomId"));
        assertEquals(String.valueOf(ad), chat.getIntent().getStringExtra("advertisementId"));
        assertEquals("+601250913", chat.getIntent().getStringExtra("marketplaceAdvertisementOwnerUserName"));
        assertFalse(chat.getIntent().getBooleanExtra("marketplaceAdvertisementOwner", true));
    }

    private Activity manage;

    /**
     * The owner's advertisement of this type (ETH for ringgit) has an order by another user; the
     * owner opens the order's chat from the xChange tab: own advertisements, the advertisement's
     * orders, In Progress.
     */
    private Chat2Activity orderChat(String owner, String type, String other) throws Exception {
        AppDriver.startHosts();
        Backend.account(owner);
        Backend.account(other);
        int ad = BackendMarket.advertise(owner, type, "MYR", "ethereum", "1000", "100", "2000", "1");
        BackendMarket.order(other, ad, "0.5");
        Activity home = Market.xChange(owner, "Ravi");
        AppDriver.tap(home.findViewById(R.id.newAdvertisementButton));
        Market.clickRow(((AlertDialog) Market.dialog()).getListView(), 0);
        manage = AppDriver.follow(ManageAdvertisementActivity.class, 2000);
        return reopenOrderChat();
    }

    private Chat2Activity reopenOrderChat() {
        RecyclerView ads = (RecyclerView) manage.findViewById(R.id.rvManageAdvertisement);
        assertTrue(AppDriver.waitUntil(10000, () -> ads.getChildCount() > 0));
        AppDriver.tap(ads.getChildAt(0));
        Activity orders = AppDriver.follow(ManageOrdersActivity.class, 2000);
        RecyclerView list = (RecyclerView) orders.findViewById(R.id.rvOrderListing);
        assertTrue(AppDriver.waitUntil(10000, () -> list.getChildCount() > 0));
        AppDriver.tap(list.getChildAt(0));
        Chat2Activity chat = AppDriver.follow(Chat2Activity.class, 2000);
        AppDriver.waitUntil(200, () -> false);
        return chat;
    }

    private static JsonObject order(String mobile) {
        return new JsonParser().parse(BackendMarket.ordersOf(mobile).get(0)).getAsJsonObject();
    }
}

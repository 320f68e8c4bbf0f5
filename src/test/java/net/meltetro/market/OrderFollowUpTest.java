/*
 * Drives marketplace order follow-ups end to end against stubbed hosts. Each test seeds accounts,
 * an ETH-for-MYR advertisement and an order through the Backend stubs, walks the app's screens,
 * and then checks the order's state in the stub backend rather than on screen. orderChat stores
 * the advertisement management screen in the manage field, and reopenOrderChat goes back through
 * that same screen, so orderChat has to run first in a test. order reads only the first order
 * listed for a mobile, and each test uses its own mobile numbers. The third test plays the seller
 * with its own Smack XMPP connection and does not use the app's listing to reach the chat.
 */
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
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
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
import net.meltetro.fragment.OrderListingCompletedFragment;
import net.meltetro.fragment.OrderListingFragment;
import net.meltetro.util.CustomStanza;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.BackendMarket;
import net.meltetro.stubs.BackendWallet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.annotation.Config;

/** Job 33: the owner of an advertisement follows an order on it from the order's chat. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class OrderFollowUpTest {

    @Test
    public void buyerPaysAndRemindsThenReportsFromTheOrderDetail() throws Exception {
        // With type "buy" the signed-in owner is the buyer, and the other mobile, which places the
        // 0.5 ETH order, is the seller.
        Chat2Activity chat = orderChat("+601250011", "buy", "+601250911");
        // The owner of a buy advertisement is the buyer: the order awaits the payment.
        assertTrue(AppDriver.texts(chat).contains("Pending Payment"));
        // The menu is fetched once, and the later visibility checks read this same object after
        // the order changes.
        Menu menu = shadowOf(chat).getOptionsMenu();
        assertTrue(menu.findItem(R.id.chat2MenuPaidOrder).isVisible());
        assertFalse(menu.findItem(R.id.chat2MenuReleaseCoins).isVisible());
        AppDriver.tapMenuItem(chat, R.id.chat2MenuPaidOrder);
        Market.tapButton(Market.dialogSaying(10000, "Order marked as paid."), DialogInterface.BUTTON_POSITIVE);
        // The status is read back from the stub backend, so this checks that the confirmation
        // reached the server and not only the screen.
        assertEquals("paid", order("+601250911").get("status").getAsString());
        // Paid now, the chat offers the reminder instead.
        assertTrue(AppDriver.waitUntil(2000, () -> menu.findItem(R.id.chat2MenuRemindSeller).isVisible()));
        assertFalse(menu.findItem(R.id.chat2MenuPaidOrder).isVisible());
        AppDriver.tapMenuItem(chat, R.id.chat2MenuRemindSeller);
        // The reminder appears as a chat line: the app's remind string formatted with the coin
        // type "ethereum", which the wait must match exactly.
        assertTrue(AppDriver.waitUntil(10000, () -> AppDriver.texts(chat).contains(chat.getString(R.string.escrow_chatroom_remind_message, "ethereum"))));

        // The order bar opens the order's detail, which reports the seller.
        AppDriver.tap(chat.findViewById(R.id.chat2MarketplaceBar));
        // follow waits up to 2000 ms for the detail screen that the bar tap starts.
        Activity detail = AppDriver.follow(OrderDetailActivity.class, 2000);
        assertTrue(AppDriver.texts(detail).contains("Paid"));
        // The other party, by the name in their profile, with their trades and rating; the
        // advertisement's payment method.
        assertTrue(AppDriver.texts(detail).contains("Kumar"));
        // The other party has no completed trades and no ratings yet, which gives the zeros.
        assertTrue(AppDriver.texts(detail).contains("Trade 0 | Rating: 0/5"));
        // The payment method container holds exactly one child view.
        assertEquals(1, ((android.view.ViewGroup) detail.findViewById(R.id.paymentMethodLinearLayout)).getChildCount());
        AppDriver.tapMenuItem(detail, R.id.marketplaceReport);
        Activity report = AppDriver.follow(ReportUserActivity.class, 2000);
        AppDriver.tap(report.findViewById(R.id.llReportUserOption));
        AppDriver.type(report.findViewById(R.id.etIssueDescription), "No coins after paying.");
        AppDriver.tap(report.findViewById(R.id.btnToConfirmation));
        Market.dialogSaying(10000, "Your report has been sent.");

        // The seller releases the coins meanwhile; the buyer finds the order under Completed and
        // rates the seller from its detail, a star in the detail's rating dialog.
        BackendMarket.releaseCoins(order("+601250911").get("id").getAsInt());
        // All three screens are closed so that the owner's path starts again from the stored
        // management screen, where the released order now sits under Completed.
        report.finish();
        detail.finish();
        chat.finish();
        // Tab 1 of the orders screen holds the completed page, found as
        // OrderListingCompletedFragment, possibly nested.
        Chat2Activity completed = reopenOrderChat(1, OrderListingCompletedFragment.class);
        AppDriver.tap(completed.findViewById(R.id.chat2MarketplaceBar));
        Activity done = AppDriver.follow(OrderDetailActivity.class, 2000);
        assertTrue(AppDriver.texts(done).contains("Completed"));
        AppDriver.tapMenuItem(done, R.id.marketplaceRateNow);
        // The rating dialog is recognised by being the latest showing AlertDialog that contains
        // the rate3 view.
        assertTrue(AppDriver.waitUntil(10000, () -> Market.dialog() instanceof AlertDialog
                && Market.dialog().findViewById(R.id.rate3) != null));
        AppDriver.tap(Market.dialog().findViewById(R.id.rate3));
        Market.tapButton((AlertDialog) Market.dialog(), DialogInterface.BUTTON_POSITIVE);
        Market.dialogSaying(10000, "Thank you for your rating.");
        // The stub keys each rating by the rater's mobile key, so rating_from_ plus the owner's
        // key holds the owner's 3.
        assertEquals("3", order("+601250911").get("rating_from_" + Backend.mobileKey("+601250011")).getAsString());
    }

    @Test
    public void sellerExtendsTheTimeThenReleasesAndRates() throws Exception {
        // With type "sell" the owner is the seller, which is why the paid item stays hidden.
        Chat2Activity chat = orderChat("+601250012", "sell", "+601250912");
        // The first element returned is used as the buyer's wallet id when the released balance is
        // read later.
        String buyerWallet = BackendWallet.createWallet("+601250912")[0];
        Menu menu = shadowOf(chat).getOptionsMenu();
        assertFalse(menu.findItem(R.id.chat2MenuPaidOrder).isVisible());
        // Captured before extending. The later check compares the two values as strings, which
        // orders them correctly only if both share one fixed-width, most-significant-first format.
        String expiry = order("+601250912").get("expired_at").getAsString();
        AppDriver.tapMenuItem(chat, R.id.chat2MenuExtendTime);
        Market.tapButton(Market.dialogSaying(10000, "Time extended."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(order("+601250912").get("expired_at").getAsString().compareTo(expiry) > 0);

        // The buyer pays meanwhile; the seller sees it when the chat is opened again.
        BackendMarket.markPaid(order("+601250912").get("id").getAsInt());
        // The chat shows the paid state only once it is opened again, so it is closed and reopened
        // through the In Progress listing.
        chat.finish();
        chat = reopenOrderChat();
        // A separate effectively final variable, because chat is reassigned and cannot be captured
        // by the lambdas below.
        Chat2Activity paid = chat;
        Menu paidMenu = shadowOf(paid).getOptionsMenu();
        assertTrue(paidMenu.findItem(R.id.chat2MenuReleaseCoins).isVisible());
        AppDriver.tapMenuItem(paid, R.id.chat2MenuReleaseCoins);
        Market.tapButton(Market.dialogSaying(10000, "Coins released."), DialogInterface.BUTTON_POSITIVE);
        // Releasing completes the order in the backend. The buyer's balance then shows the 0.5 ETH
        // that was ordered.
        assertEquals("completed", order("+601250912").get("status").getAsString());
        // The escrowed coins reach the buyer.
        assertEquals("0.5", BackendWallet.balanceOf(buyerWallet, "ethereum"));

        // The rate item appears only after the release, so the test polls the same menu for it.
        assertTrue(AppDriver.waitUntil(2000, () -> paidMenu.findItem(R.id.chat2MenuRate).isVisible()));
        AppDriver.tapMenuItem(paid, R.id.chat2MenuRate);
        assertTrue(AppDriver.waitUntil(10000, () -> Market.dialog() instanceof AlertDialog
                && Market.dialog().findViewById(R.id.chat2RatingBar) != null));
        ((android.widget.RatingBar) Market.dialog().findViewById(R.id.chat2RatingBar)).setRating(4);
        Market.tapButton((AlertDialog) Market.dialog(), DialogInterface.BUTTON_POSITIVE);
        String rating = "rating_from_" + Backend.mobileKey("+601250012");
        // Each poll reads the order afresh and treats a missing rating key as an empty string. It
        // keeps waiting until the key holds "4" instead of failing on the null from get.
        assertTrue(AppDriver.waitUntil(10000, () -> "4".equals(order("+601250912").has(rating) ? order("+601250912").get(rating).getAsString() : "")));
    }

    @Test
    public void theSellersMessageNotifiesTheBuyerWhoTapsItAndAnswersInTheOrdersChat() throws Exception {
        // This test builds its own order instead of calling orderChat, so the manage field stays
        // unused here.
        AppDriver.startHosts();
        String seller = Backend.mobileKey("+601250913");
        // account returns the password that logs the seller's separate XMPP client in.
        String password = Backend.account(seller);
        int ad = BackendMarket.advertise(seller, "sell", "MYR", "ethereum", "1000", "100", "2000", "1");
        Activity home = Market.xChange("+601250015", "Lim");
        int order = BackendMarket.order("+601250015", ad, "0.5");
        // The group chat room is named after the order id at the marketplace host. For example,
        // order 7 gives "7@" followed by that host.
        String room = order + "@" + BuildConfig.marketplace_host;
        // The seller, on another phone, is in the order's chat, as the buyer's app is once invited.
        XMPPTCPConnection connection = AppDriver.xmppClient(seller, password);
        connection.connect().login();
        MultiUserChat chat = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(room));
        List<Message> received = new CopyOnWriteArrayList<>();
        chat.addMessageListener(received::add);
        chat.join(Resourcepart.from(seller));
        // The app's user appears in the room under the nickname 601250015, which is the mobile
        // without its plus sign. The seller sends only after that occupant shows up.
        assertTrue(AppDriver.waitUntil(10000, () -> chat.getOccupants().contains(JidCreate.entityFullFrom(room + "/601250015"))));
        Message message = chat.createMessage();
        message.setBody("Please pay within 15 minutes.");
        // The two extensions carry the sender's display name and the advertisement as JSON next to
        // the message body.
        message.addExtension(new CustomStanza("sender_name", "sender_name", "Chen"));
        message.addExtension(new CustomStanza("marketplace_detail", "marketplace_detail",
                "{\"id\":\"" + ad + "\",\"ownerUsername\":\"+601250913\",\"ownerNickname\":\"Chen\"}"));
        chat.sendMessage(message);
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // A posted notification is the sign that the app received the room message while the chat
        // screen was not open.
        assertTrue(AppDriver.waitUntil(10000, () -> !shadowOf(notifications).getAllNotifications().isEmpty()));

        // The user taps it: the order's chat opens with the message.
        PendingIntent tapped = shadowOf(notifications).getAllNotifications().get(0).contentIntent;
        // The notification's PendingIntent saved the intent it wraps, and opening that intent
        // stands in for the user's tap.
        AppDriver.open(shadowOf(tapped).getSavedIntents()[0]);
        Chat2Activity orderChat = AppDriver.follow(Chat2Activity.class, 5000);
        assertEquals(room, orderChat.getIntent().getStringExtra("chatroomId"));
        // The default is true, so this fails if the extra is missing as well as if it is set to
        // owner.
        assertFalse(orderChat.getIntent().getBooleanExtra("marketplaceAdvertisementOwner", true));
        assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(orderChat).contains("Please pay within 15 minutes.")));
        // It opens as the order listing opens it: the order's status, and the buyer's actions.
        assertTrue(AppDriver.texts(orderChat).contains("Pending Payment"));
        assertTrue(shadowOf(orderChat).getOptionsMenu().findItem(R.id.chat2MenuPaidOrder).isVisible());

        // The answer reaches the seller with the order's advertisement, for the seller's notification.
        AppDriver.type(orderChat.findViewById(R.id.chat2MessageInput), "Paying now");
        AppDriver.tap(orderChat.findViewById(R.id.chat2SendButton));
        // The seller's listener collected every room message. The answer must carry a
        // marketplace_detail whose text contains the advertisement id, for example "id":"12".
        assertTrue(AppDriver.waitUntil(10000, () -> received.stream().anyMatch(m -> "Paying now".equals(m.getBody())
                && ((StandardExtensionElement) m.getExtension("marketplace_detail", "marketplace_detail")).getText().contains("\"id\":\"" + ad + "\""))));
        // Ends the seller's session so it does not outlive the test.
        connection.disconnect();
    }

    /**
     * Set by orderChat and read by reopenOrderChat, which would hit a null without it.
     */
    private Activity manage;

    /**
     * The owner's advertisement of this type (ETH for ringgit) has an order by another user; the
     * owner opens the order's chat from the xChange tab: own advertisements, the advertisement's
     * orders, In Progress.
     */
    private Chat2Activity orderChat(String owner, String type, String other) throws Exception {
        AppDriver.startHosts();
        Backend.account(owner);
        // The other user's vCard nickname is saved before the owner signs in, so the order detail
        // can show it.
        profileName(other, "Kumar");
        int ad = BackendMarket.advertise(owner, type, "MYR", "ethereum", "1000", "100", "2000", "1");
        BackendMarket.order(other, ad, "0.5");
        Activity home = Market.xChange(owner, "Ravi");
        AppDriver.tap(home.findViewById(R.id.newAdvertisementButton));
        // The new-advertisement button shows a list dialog, and its first row leads to the owner's
        // own advertisements.
        Market.clickRow(((AlertDialog) Market.dialog()).getListView(), 0);
        manage = AppDriver.follow(ManageAdvertisementActivity.class, 2000);
        return reopenOrderChat();
    }

    private Chat2Activity reopenOrderChat() {
        // Tab 0 is the In Progress listing, shown by OrderListingFragment.
        return reopenOrderChat(0, OrderListingFragment.class);
    }

    /** The order's chat from the advertisement's orders, the listing's tab at this position. */
    private Chat2Activity reopenOrderChat(int tab, Class<? extends Fragment> page) {
        RecyclerView ads = (RecyclerView) manage.findViewById(R.id.rvManageAdvertisement);
        // Both the advertisement list and the order list load after their screens open, hence the
        // waits before tapping their first rows.
        assertTrue(AppDriver.waitUntil(10000, () -> ads.getChildCount() > 0));
        AppDriver.tap(ads.getChildAt(0));
        ManageOrdersActivity orders = AppDriver.follow(ManageOrdersActivity.class, 2000);
        Market.tapTab((TabLayout) orders.findViewById(R.id.manageOrdersTabLayout), tab);
        // Market.fragment also searches child fragment managers, so the page is found even when it
        // sits inside a pager fragment.
        RecyclerView list = (RecyclerView) Market.fragment(orders, page).getView().findViewById(R.id.rvOrderListing);
        assertTrue(AppDriver.waitUntil(10000, () -> list.getChildCount() > 0));
        AppDriver.tap(list.getChildAt(0));
        Chat2Activity chat = AppDriver.follow(Chat2Activity.class, 2000);
        // A wait whose condition never holds is used as a 200 ms pause after the chat opens.
        AppDriver.waitUntil(200, () -> false);
        return chat;
    }

    /** The other user set this name in their profile (their vCard), on their own phone. */
    private static void profileName(String mobile, String name) throws Exception {
        // Logs in as the other user, with their mobile key and the password that account returns,
        // as their own phone would.
        XMPPTCPConnection connection = AppDriver.xmppClient(Backend.mobileKey(mobile), Backend.account(mobile));
        connection.connect().login();
        VCard card = new VCard();
        card.setNickName(name);
        // The saved vCard carries only the nickname.
        VCardManager.getInstanceFor(connection).saveVCard(card);
        connection.disconnect();
    }

    private static JsonObject order(String mobile) {
        // Parses only the first order the stub lists for this mobile.
        return new JsonParser().parse(BackendMarket.ordersOf(mobile).get(0)).getAsJsonObject();
    }
}

package net.meltetro.chat;

import android.app.Activity;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.meltetro.AppDriver;
import net.meltetro.security.RSA;
import net.meltetro.stubs.Backend;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.httpfileupload.HttpFileUploadManager;
import net.meltetro.util.CustomStanza;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.message_correct.element.MessageCorrectExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jxmpp.jid.impl.JidCreate;

/**
 * The other side of a chat: a plain XMPP client logged in to the chat server as a second user.
 * It keeps every message it receives and answers delivery-receipt requests.
 */
final class ChatPeer implements AutoCloseable {

    final String mobile;
    final List<Message> received = new CopyOnWriteArrayList<>();
    /** The messages without a body it receives: chat states, corrections. */
    final List<Message> events = new CopyOnWriteArrayList<>();
    private final XMPPTCPConnection connection;
    /** The private half of the key pair registered on the server by loginWithKeys. */
    private String privateKey;

    private ChatPeer(String mobile, XMPPTCPConnection connection) {
        this.mobile = mobile;
        this.connection = connection;
    }

    /** Logs in as this mobile number's account (made on the server if there is none). */
    static ChatPeer login(String mobile) throws Exception {
        String password = Backend.account(mobile);
        XMPPTCPConnection connection = AppDriver.xmppClient(Backend.mobileKey(mobile), password);
        ChatPeer peer = new ChatPeer(mobile, connection);
        DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        connection.addAsyncStanzaListener(stanza -> peer.received.add((Message) stanza),
                stanza -> stanza instanceof Message && ((Message) stanza).getBody() != null);
        connection.addAsyncStanzaListener(stanza -> peer.events.add((Message) stanza),
                stanza -> stanza instanceof Message && ((Message) stanza).getBody() == null);
        connection.connect().login();
        connection.sendStanza(new Presence(Presence.Type.available));
        return peer;
    }

    /** Logs in, with a key pair whose public half it registers on the server as the app does after sign-up. */
    static ChatPeer loginWithKeys(String mobile) throws Exception {
        ChatPeer peer = login(mobile);
        java.util.Map<String, Object> keys = RSA.initKey();
        peer.privateKey = RSA.getPrivateKey(keys);
        HttpsURLConnection http = (HttpsURLConnection) new URL("https://api.backend.example:5283/xun/encryption/public_key/user/update").openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        http.setRequestProperty("X-Xun-Token", Backend.account(mobile));
        http.setDoOutput(true);
        try (java.io.OutputStream out = http.getOutputStream()) {
            out.write(("{\"mobile\":\"" + Backend.mobileKey(mobile) + "\",\"public_key\":\"" + RSA.getPublicKey(keys) + "\"}").getBytes("UTF-8"));
        }
        if (http.getResponseCode() != 200) {
            throw new IllegalStateException("public key upload: HTTP " + http.getResponseCode());
        }
        return peer;
    }

    /** Sends a text end-to-end encrypted as the app does: with the other side's public key on the server. */
    void sendEncrypted(String toMobile, String body) throws Exception {
        Message message = new Message(JidCreate.entityBareFrom(jidOf(toMobile)), RSA.encryptByPublicKey(body, Backend.publicKeyOf(toMobile)));
        message.setType(Message.Type.chat);
        message.addExtension(new CustomStanza("encrypt", "encrypt", "true"));
        connection.sendStanza(message);
    }

    /** A received message's text decrypted with this user's private key. */
    String decrypted(Message message) throws Exception {
        return RSA.decryptByPrivateKey(message.getBody(), privateKey);
    }

    /** The bare JID the app uses for a user's one-to-one chatroom. */
    static String jidOf(String mobile) {
        return Backend.mobileKey(mobile) + "@chat.example";
    }

    void send(String toMobile, String body) throws Exception {
        sendText(toMobile, body);
    }

    /** Sends a text and returns its stanza id. */
    String sendText(String toMobile, String body) throws Exception {
        Message message = new Message(JidCreate.entityBareFrom(jidOf(toMobile)), body);
        message.setType(Message.Type.chat);
        connection.sendStanza(message);
        return message.getStanzaId();
    }

    /** Answers a message with a reply quoting it, in the app's "reply" element. */
    void sendReply(String toMobile, String body, String quotedId, String quotedBody, String quotedFrom) throws Exception {
        Message message = new Message(JidCreate.entityBareFrom(jidOf(toMobile)), body);
        message.setType(Message.Type.chat);
        message.addExtension(StandardExtensionElement.builder("reply", "reply").addElement("body", quotedBody).addElement("media", "")
                .addElement("type", "text").addAttribute("type", "chat").addAttribute("id", quotedId).addAttribute("from", jidOf(quotedFrom)).build());
        connection.sendStanza(message);
    }

    /** Sends a photo as the app does: encrypted, put in the server's file store, its url and key sent; returns its stanza id. */
    String sendFile(String toMobile, byte[] file, String name) throws Exception {
        return sendFile(toMobile, file, name, null);
    }

    /** With the other side's public key, the caption and the file's key go end-to-end encrypted with it, as the app sends them. */
    String sendFile(String toMobile, byte[] file, String name, String publicKey) throws Exception {
        return sendFile(toMobile, file, name, publicKey, "image");
    }

    /** A file of this type ("image", "video"), sent as a photo is. */
    String sendFile(String toMobile, byte[] file, String name, String publicKey, String type) throws Exception {
        String key = java.util.Base64.getEncoder().encodeToString(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        byte[] encrypted = net.meltetro.security.AES.encrypt(file, key);
        HttpFileUploadManager upload = HttpFileUploadManager.getInstanceFor(connection);
        upload.discoverUploadService();
        java.io.File stored = java.nio.file.Files.createTempDirectory("peer").resolve(name).toFile();
        java.nio.file.Files.write(stored.toPath(), encrypted);
        Message message = new Message(JidCreate.entityBareFrom(jidOf(toMobile)), publicKey == null ? "Photo" : RSA.encryptByPublicKey("Photo", publicKey));
        message.setType(Message.Type.chat);
        message.addExtension(new CustomStanza("url", "url", upload.uploadFile(stored).toString()));
        message.addExtension(new CustomStanza("type", "type", type));
        message.addExtension(new CustomStanza("aesKey", "aesKey", publicKey == null ? key : RSA.encryptByPublicKey(key, publicKey)));
        message.addExtension(new CustomStanza("encrypt", "encrypt", String.valueOf(publicKey != null)));
        connection.sendStanza(message);
        return message.getStanzaId();
    }

    /** Tells the other side this user is typing (composing) or stopped (paused). */
    void sendChatState(String toMobile, ChatState state) throws Exception {
        Message message = new Message(JidCreate.entityBareFrom(jidOf(toMobile)));
        message.setType(Message.Type.chat);
        message.addExtension(new ChatStateExtension(state));
        connection.sendStanza(message);
    }

    /** Deletes a sent message for everyone: a correction naming its id. */
    void deleteForEveryone(String toMobile, String stanzaId) throws Exception {
        Message message = new Message(JidCreate.entityBareFrom(jidOf(toMobile)));
        message.setType(Message.Type.chat);
        message.addExtension(new MessageCorrectExtension(stanzaId));
        connection.sendStanza(message);
    }

    /** The chat states the other side sent, in order. */
    List<ChatState> states() {
        List<ChatState> states = new java.util.ArrayList<>();
        for (Message message : events) {
            ChatStateExtension state = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
            if (state != null) {
                states.add(state.getChatState());
            }
        }
        return states;
    }

    /** The messages it received that carry a file: a url in the file store. */
    List<Message> files() {
        return received.stream().filter(m -> text(m, "url") != null).collect(java.util.stream.Collectors.toList());
    }

    /** Fetches a received file from the file store, as the app on this phone does, and decrypts it with the key it came with. */
    static byte[] decrypted(Activity chat, Message file) throws Exception {
        byte[] stored;
        try (InputStream in = new URL(text(file, "url")).openStream()) {
            stored = new net.meltetro.model.DownloadFile(chat).readBytes(in);
        }
        return net.meltetro.security.AES.decrypt(stored, text(file, "aesKey"));
    }

    /** The text of a message's extension of this name, or null. */
    static String text(Message message, String name) {
        StandardExtensionElement element = (StandardExtensionElement) message.getExtension(name, name);
        return element == null ? null : element.getText();
    }

    boolean hasReceived(String body) {
        for (Message message : received) {
            if (body.equals(message.getBody())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}

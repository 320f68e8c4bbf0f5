package net.meltetro.groups;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;

import net.meltetro.AppDriver;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.BackendGroups;
import net.meltetro.stubs.Prosody;

import com.google.gson.JsonParser;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * A group member on another phone: an XMPP client of a second user that joins a room when it is
 * invited (as the app does), keeps the room messages it receives, and holds an RSA key pair whose
 * public half it uploads to the backend the way the app does after sign-up. It makes groups and
 * sets their descriptions through the backend, as its app would.
 */
public final class GroupPeer implements AutoCloseable {

    public final String mobile;
    final List<Message> received = new CopyOnWriteArrayList<>();
    private final XMPPTCPConnection connection;
    private final KeyPair keys;
    private final String password;

    private GroupPeer(String mobile, XMPPTCPConnection connection, KeyPair keys, String password) {
        this.mobile = mobile;
        this.connection = connection;
        this.keys = keys;
        this.password = password;
    }

    public static GroupPeer login(String mobile) throws Exception {
        String password = Backend.account(mobile);
        XMPPTCPConnection connection = AppDriver.xmppClient(Backend.mobileKey(mobile), password);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        GroupPeer peer = new GroupPeer(Backend.mobileKey(mobile), connection, generator.generateKeyPair(), password);
        connection.addAsyncStanzaListener(stanza -> peer.received.add((Message) stanza),
                stanza -> stanza instanceof Message && ((Message) stanza).getType() == Message.Type.groupchat
                        && ((Message) stanza).getBody() != null);
        MultiUserChatManager.getInstanceFor(connection).addInvitationListener(
                (conn, room, inviter, reason, roomPassword, message, invitation) -> {
                    try {
                        room.join(Resourcepart.from(peer.mobile));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
        connection.connect().login();
        connection.sendStanza(new Presence(Presence.Type.available));
        peer.post("/xun/encryption/public_key/user/update", "{\"mobile\":\"" + peer.mobile + "\",\"public_key\":\""
                + Base64.encodeToString(peer.keys.getPublic().getEncoded(), Base64.NO_WRAP) + "\"}");
        return peer;
    }

    /**
     * Makes a group of this member and the others (their numbers) through the backend, as the
     * app's New group does, and joins its room on the invitation. Returns the room's JID.
     */
    public String createGroup(String name, String... others) throws Exception {
        StringBuilder participants = new StringBuilder();
        for (String other : others) {
            participants.append(participants.length() == 0 ? "" : ",").append("{\"mobile\":\"").append(Backend.mobileKey(other)).append("\"}");
        }
        String answer = post("/xun/group_chat/create/private/v1", "{\"mobile\":\"" + mobile + "\",\"group_name\":\"" + name
                + "\",\"participants\":[" + participants + "],\"public_key\":\""
                + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP) + "\"}");
        String room = new JsonParser().parse(answer).getAsJsonObject().get("group_jid").getAsString();
        if (!AppDriver.waitUntil(10000, () -> isIn(room))) {
            throw new AssertionError("not in the room of " + name);
        }
        return room;
    }

    /** Sets the group's description through the backend, as Group info's Done does. */
    public void describe(String roomJid, String description) throws Exception {
        post("/xun/group_chat/description/set", "{\"stream_jid\":\"" + mobile + "@" + Prosody.DOMAIN + "\",\"group_jid\":\""
                + roomJid + "\",\"description\":\"" + description + "\"}");
    }

    /** POSTs the JSON body to the backend with this member's token; returns the answer. */
    private String post(String path, String body) throws Exception {
        HttpsURLConnection http = (HttpsURLConnection) new URL("https://api.backend.example:5283" + path).openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        http.setRequestProperty("X-Xun-Token", password);
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (http.getResponseCode() != 200) {
            throw new IllegalStateException(path + ": HTTP " + http.getResponseCode());
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = http.getInputStream()) {
            for (int b = in.read(); b != -1; b = in.read()) {
                answer.write(b);
            }
        }
        return new String(answer.toByteArray(), StandardCharsets.UTF_8);
    }

    private MultiUserChat room(String roomJid) throws Exception {
        return MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomJid));
    }

    public boolean isIn(String roomJid) throws Exception {
        return room(roomJid).isJoined();
    }

    /** The nicknames (the app joins under the user's mobile number) present in the room. */
    public List<String> occupants(String roomJid) throws Exception {
        List<String> nicks = new ArrayList<>();
        for (EntityFullJid occupant : room(roomJid).getOccupants()) {
            nicks.add(occupant.getResourcepart().toString());
        }
        return nicks;
    }

    public boolean hasReceived(String roomJid, String body) {
        for (Message message : received) {
            if (message.getFrom().asBareJid().toString().equals(roomJid) && body.equals(message.getBody())) {
                return true;
            }
        }
        return false;
    }

    void say(String roomJid, String body) throws Exception {
        room(roomJid).sendMessage(body);
    }

    /**
     * Whether this member can use the group key the backend holds for it: decrypts it (RSA/PKCS#1,
     * block by block, as the app encrypts it) and checks that it signs what the group's public
     * key verifies.
     */
    boolean holdsGroupKeyOf(String roomJid) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] input = Base64.decode(BackendGroups.encryptedKeyOf(roomJid, mobile), Base64.DEFAULT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < input.length; offset += 256) {
            out.write(cipher.doFinal(input, offset, Math.min(256, input.length - offset)));
        }
        byte[] pkcs8 = Base64.decode(new String(out.toByteArray(), StandardCharsets.UTF_8), Base64.DEFAULT);
        PrivateKey groupKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        PublicKey groupPublicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(BackendGroups.publicKeyOfGroup(roomJid), Base64.DEFAULT)));

        byte[] data = mobile.getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(groupKey);
        signer.update(data);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(groupPublicKey);
        verifier.update(data);
        return verifier.verify(signer.sign());
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}

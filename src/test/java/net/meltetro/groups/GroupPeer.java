package net.meltetro.groups;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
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
 * public half it uploads to the backend the way the app does after sign-up.
 */
final class GroupPeer implements AutoCloseable {

    final String mobile;
    final List<Message> received = new CopyOnWriteArrayList<>();
    private final XMPPTCPConnection connection;
    private final KeyPair keys;

    private GroupPeer(String mobile, XMPPTCPConnection connection, KeyPair keys) {
        this.mobile = mobile;
        this.connection = connection;
        this.keys = keys;
    }

    static GroupPeer login(String mobile) throws Exception {
        String password = Backend.account(mobile);
        XMPPTCPConnection connection = AppDriver.xmppClient(Backend.mobileKey(mobile), password);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        GroupPeer peer = new GroupPeer(Backend.mobileKey(mobile), connection, generator.generateKeyPair());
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
        peer.uploadPublicKey(password);
        return peer;
    }

    private void uploadPublicKey(String password) throws Exception {
        String body = "{\"mobile\":\"" + mobile + "\",\"public_key\":\""
                + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP) + "\"}";
        HttpsURLConnection http = (HttpsURLConnection) new URL("https://api.backend.example:5283/xun/encryption/public_key/user/update").openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        http.setRequestProperty("X-Xun-Token", password);
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (http.getResponseCode() != 200) {
            throw new IllegalStateException("public key upload: HTTP " + http.getResponseCode());
        }
    }

    private MultiUserChat room(String roomJid) throws Exception {
        return MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomJid));
    }

    boolean isIn(String roomJid) throws Exception {
        return room(roomJid).isJoined();
    }

    /** The nicknames (the app joins under the user's mobile number) present in the room. */
    List<String> occupants(String roomJid) throws Exception {
        List<String> nicks = new ArrayList<>();
        for (EntityFullJid occupant : room(roomJid).getOccupants()) {
            nicks.add(occupant.getResourcepart().toString());
        }
        return nicks;
    }

    boolean hasReceived(String roomJid, String body) {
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

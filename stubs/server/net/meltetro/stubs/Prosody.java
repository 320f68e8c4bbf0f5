package net.meltetro.stubs;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Test stand-in for the app's XMPP server: runs Debian's prosody in the foreground with the
 * config in stubs/prosody, and does what the app's backend does on that server (make accounts,
 * write and read a user's vCard). Started and stopped by {@link Hosts}.
 */
public final class Prosody {

    public static final String DOMAIN = "chat.example";
    public static final int PORT = 5222;

    private static Path config;
    private static Path dataDir;
    private static Process process;

    private Prosody() {
    }

    /** Starts prosody with a fresh data directory; its console log goes to dataDir/prosody.log. */
    static synchronized void start(Path configFile, Path data) throws IOException {
        config = configFile.toAbsolutePath();
        dataDir = data.toAbsolutePath();
        deleteTree(dataDir);
        Files.createDirectories(dataDir);

        ProcessBuilder pb = new ProcessBuilder("prosody", "--config", config.toString(), "-F");
        pb.environment().put("STUBS_PROSODY_DATA", dataDir.toString());
        pb.redirectErrorStream(true);
        pb.redirectOutput(dataDir.resolve("prosody.log").toFile());
        process = pb.start();
    }

    static synchronized void stop() {
        if (process == null) {
            return;
        }
        process.destroy();
        try {
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        process = null;
    }

    static synchronized boolean isAlive() {
        return process != null && process.isAlive();
    }

    /** Creates the account user@chat.example, or sets its password if it exists. */
    static void register(String user, String password) throws IOException, InterruptedException {
        prosodyctl("register", user, DOMAIN, password);
    }

    /** Deletes the account user@chat.example. */
    static void unregister(String user) throws IOException, InterruptedException {
        prosodyctl("deluser", user + "@" + DOMAIN);
    }

    private static void prosodyctl(String... command) throws IOException, InterruptedException {
        List<String> line = new ArrayList<>(Arrays.asList("prosodyctl", "--config", config.toString()));
        line.addAll(Arrays.asList(command));
        ProcessBuilder pb = new ProcessBuilder(line);
        pb.environment().put("STUBS_PROSODY_DATA", dataDir.toString());
        pb.redirectErrorStream(true);
        Process p = pb.start();
        byte[] out = readAll(p);
        if (p.waitFor() != 0) {
            throw new IOException("prosodyctl " + command[0] + " " + command[1] + " failed: " + new String(out, StandardCharsets.UTF_8));
        }
    }

    /** Writes the user's own vCard (nickname and, if given, photo) by logging in as the user. */
    static void saveVCard(String user, String password, String nickname, byte[] photo, String photoType) throws Exception {
        XMPPTCPConnection connection = login(user, password);
        try {
            VCardManager manager = VCardManager.getInstanceFor(connection);
            VCard vCard = manager.loadVCard();
            vCard.setNickName(nickname);
            if (photo != null) {
                vCard.setAvatar(photo, photoType);
            } else {
                vCard.removeAvatar();
            }
            manager.saveVCard(vCard);
        } finally {
            connection.disconnect();
        }
    }

    /** Reads the user's own vCard by logging in as the user. */
    static VCard loadVCard(String user, String password) throws Exception {
        XMPPTCPConnection connection = login(user, password);
        try {
            return VCardManager.getInstanceFor(connection).loadVCard();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Logs in as the user with a resource of its own ("backend-" and a random part), so that two
     * calls for one user at once don't replace each other's session.
     */
    static XMPPTCPConnection login(String user, String password) throws Exception {
        XMPPTCPConnectionConfiguration configuration = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(DOMAIN)
                // Resolved by the JVM (stubs/hosts), so Smack asks no DNS server.
                .setHostAddress(InetAddress.getByName(DOMAIN))
                .setPort(PORT)
                .setUsernameAndPassword(user, password)
                .setResource("backend-" + UUID.randomUUID())
                .setSendPresence(false)
                .build();
        XMPPTCPConnection connection = new XMPPTCPConnection(configuration);
        connection.connect().login();
        return connection;
    }

    private static byte[] readAll(Process p) throws IOException {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n;
        while ((n = p.getInputStream().read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void deleteTree(Path path) {
        File file = path.toFile();
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child.toPath());
            }
        }
        file.delete();
    }
}

package net.meltetro.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Test harness for the stand-ins of the app's outside hosts: starts the XMPP server
 * ({@link Prosody}, config stubs/prosody, data under target/prosody) and the backend and relays
 * ({@link Backend}, TLS key stubs/keystore.p12), waits until their ports answer, and stops them
 * when the JVM exits. Paths are relative to the project directory (surefire's working directory).
 * The test JVM resolves the app's host names with -Djdk.net.hosts.file=stubs/hosts and trusts the
 * certificate through javax.net.ssl.trustStore=stubs/truststore.p12.
 */
public final class Hosts {

    public static final String KEYSTORE_PASSWORD = "stubspass";

    private static final String RUNNING = "net.meltetro.stubs.running";
    private static final long START_TIMEOUT_MS = 30000;
    private static final int[] PORTS = {Prosody.PORT, Backend.API_PORT, Backend.SECONDARY_PORT, Backend.RELAY_PORT};

    private static boolean started;
    private static boolean hookAdded;

    private Hosts() {
    }

    /** Starts everything once per JVM; later calls return at once. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        if (System.getProperty(RUNNING) != null) {
            throw new IllegalStateException("The stand-in hosts were started by another copy of "
                    + Hosts.class.getName() + " (another class loader): load net.meltetro.stubs once per JVM.");
        }
        if (!hookAdded) {
            Runtime.getRuntime().addShutdownHook(new Thread(Hosts::stop, "stub-hosts-stop"));
            hookAdded = true;
        }
        for (int port : PORTS) {
            if (answers(port)) {
                throw new IllegalStateException("Port " + port + " is already in use (a system prosody or another test run?).");
            }
        }
        try {
            Path stubs = Paths.get("stubs");
            Path prosodyData = Paths.get("target", "prosody");
            Prosody.start(stubs.resolve("prosody").resolve("prosody.cfg.lua"), prosodyData);
            Backend.start(stubs.resolve("keystore.p12"), KEYSTORE_PASSWORD.toCharArray());
            System.setProperty(RUNNING, "true");
            started = true;

            long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
            for (int port : PORTS) {
                waitForPort(port, deadline, prosodyData);
            }
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("Could not start the stand-in hosts: " + e.getMessage(), e);
        }
    }

    public static synchronized void stop() {
        Backend.stop();
        Prosody.stop();
        if (started) {
            System.clearProperty(RUNNING);
            started = false;
        }
    }

    private static void waitForPort(int port, long deadline, Path prosodyData) throws IOException, InterruptedException {
        while (!answers(port)) {
            if (port == Prosody.PORT && !Prosody.isAlive()) {
                throw new IOException("prosody exited:\n" + log(prosodyData));
            }
            if (System.currentTimeMillis() > deadline) {
                throw new IOException("nothing answers on port " + port + "\n" + log(prosodyData));
            }
            Thread.sleep(20);
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String log(Path prosodyData) throws IOException {
        Path log = prosodyData.resolve("prosody.log");
        return Files.exists(log) ? new String(Files.readAllBytes(log), "UTF-8") : "";
    }
}

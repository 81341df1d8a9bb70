package com.norlazo.animeme;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the Backendless replacement server (stubs/backendless-server) once per test JVM, as a separate
 * process on a free 127.0.0.1 port with a new data folder under target/ (its output goes to server.log
 * there), points the app's server-URL setting at it, and stops it when the JVM exits.
 */
public class TestServer {
    public static synchronized String start() throws Exception {
        // A system property, not a static field: Robolectric may load this class in more than one sandbox.
        if (System.getProperty("animeme.server.url") != null) {
            return System.getProperty("animeme.server.url");
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A build with its own -Dbuild.dir may not have made target/ here.
        File dataDir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "backendless-server").toFile();
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "com.norlazo.animeme.server.BackendlessServer", String.valueOf(port), dataDir.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dataDir, "server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i == 300 || !server.isAlive()) {
                    throw new IllegalStateException("The Backendless replacement server did not start", e);
                }
                Thread.sleep(100);
            }
        }
        System.setProperty("animeme.server.url", "http://127.0.0.1:" + port + "/api");
        return System.getProperty("animeme.server.url");
    }
}

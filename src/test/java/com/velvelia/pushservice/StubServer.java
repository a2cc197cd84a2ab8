/*
 * Starts the stub as a child JVM, collects its output lines in log, and redirects this JVM's
 * proxies to it once it reports it is listening. The constructor must finish before any test makes
 * a request; stop clears the proxy properties and ends the process.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs stubs/PushServerStub.java as a process on free local ports and points the JVM's HTTP and HTTPS proxies at it. */
class StubServer {
    /**
     * Copy-on-write because the reader thread appends while test threads iterate over it in await.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    private final Process process;

    StubServer(File data) throws Exception {
        int port, tlsPort;
        // Binding port 0 and closing at once picks two free local ports for the child to bind.
        try (ServerSocket socket = new ServerSocket(0); ServerSocket tlsSocket = new ServerSocket(0)) {
            port = socket.getLocalPort();
            tlsPort = tlsSocket.getLocalPort();
        }
        // Runs the stub source file with this JVM's own java launcher; stderr is merged so errors
        // also end up in log.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dpsstub.data=" + data,
                "stubs/PushServerStub.java", "" + port, "" + tlsPort).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) log.add(line);
            } catch (Exception ignored) {
            }
        });
        // Daemon so a reader blocked on the child's output does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Proxies change only after the startup line, so no request is sent before the stub can
        // answer.
        await("stub listening");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + tlsPort);
    }

    /** Waits for a log line that starts with the given text and returns it. */
    String await(String start) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 s, each scanning the whole log by prefix.
        for (int i = 0; i < 300; i++) {
            for (String line : log) if (line.startsWith(start)) return line;
            Thread.sleep(50);
        }
        // fail throws, so the return below only satisfies Java's rule that the method return a
        // value.
        fail("stub never logged '" + start + "': " + log);
        return null;
    }

    void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        process.destroy();
    }
}

package com.dorrito.reverb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import reverbserver.StandInServer;

/**
 * Starts a fresh stand-in server on a free loopback port and points ServerHandler at it; the
 * requests below put the tests' users, files and records on it.
 */
final class StandIn {
    static StandInServer start() throws IOException {
        StandInServer server = StandInServer.start(0, Files.createTempDirectory("server").toFile(), 0);
        ServerHandler.mServer = "http://127.0.0.1:" + server.port() + "/";
        ServerHandler.server = ServerHandler.mServer + "Server/Syn_music/Server/";
        ServerHandler.clients = ServerHandler.mServer + "Server/Syn_music/Files/Clients/";
        return server;
    }

    /** Idles the main looper, moving its clock on, until the condition holds, for at most 20 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static File write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** The reply lines of a script, given name, value, name, value... */
    static List<String> call(String script, String... fields) throws Exception {
        MultipartUtility m = new MultipartUtility(ServerHandler.server + script, "UTF-8");
        for (int i = 0; i < fields.length; i += 2) m.addFormField(fields[i], fields[i + 1]);
        return m.finish();
    }

    /** Registers a user as the registration screen does (databaseEntries.php). */
    static void register(String email, String name, byte[] picture) throws Exception {
        MultipartUtility m = new MultipartUtility(ServerHandler.server + "databaseEntries.php", "UTF-8");
        m.addFormField("email", email);
        m.addFormField("username", name);
        m.addFormField("signInStyle", "GOOGLE");
        if (picture != null) m.addFilePart("file", write(File.createTempFile("pic", ".jpg"), picture));
        m.finish();
    }

    /** Puts a file in the user's cloud as UploadToCloud does (Upload_Content.php). */
    static void upload(String owner, String name, byte[] data) throws Exception {
        MultipartUtility m = new MultipartUtility(ServerHandler.server + "Upload_Content.php", "UTF-8");
        m.addFilePart("file", write(File.createTempFile("upload", name), data));
        m.addFormField("client", owner);
        m.addFormField("name", name);
        m.finish();
    }

    /**
     * Points the app at a server whose connection test passes and whose other scripts fail after
     * a pause; the names of the scripts asked go to asked.
     */
    static HttpServer failing(int pauseMs, List<String> asked) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            String script = ex.getRequestURI().getPath().replaceAll(".*/", "");
            asked.add(script);
            try {
                if (!script.equals("Connection.php")) Thread.sleep(pauseMs);
            } catch (InterruptedException ignored) {
            }
            byte[] reply = "Connected\n0\n".getBytes();
            ex.sendResponseHeaders(script.equals("Connection.php") ? 200 : 500, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        ServerHandler.server = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        return s;
    }
}

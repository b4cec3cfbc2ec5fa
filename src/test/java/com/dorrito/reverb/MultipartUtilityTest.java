/*
 * Tests MultipartUtility against a JDK HttpServer on the loopback address. The handler records the
 * Content-Type and body of the latest request and answers by path suffix: Lines.php gets three
 * text lines, Bytes.php gets raw bytes, Missing.php gets a 404 with no body, and any other path
 * gets an empty 200. The tests then inspect the recorded body and the parsed reply.
 */
package com.dorrito.reverb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Posts to a small server on 127.0.0.1 that records the request and answers by path. */
@RunWith(RobolectricTestRunner.class)
public class MultipartUtilityTest {
    private HttpServer server;
    private String base;
    /**
     * These fields are volatile because the handler writes them on the server's thread and the
     * test reads them on its own.
     */
    private volatile String body, contentType;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            byte[] reply = path.endsWith("Lines.php") ? "Connected\n\n0\n".getBytes(StandardCharsets.UTF_8)
                    : path.endsWith("Bytes.php") ? new byte[]{0, (byte) 255, 10} : new byte[0];
            // For HttpServer, a length of -1 means no body, while 0 would mean a chunked reply.
            ex.sendResponseHeaders(path.endsWith("Missing.php") ? 404 : 200, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void fieldsInOrderFileStreamedAndLinesReturned() throws IOException {
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), "JPEGDATA".getBytes(StandardCharsets.UTF_8));
        MultipartUtility multipart = new MultipartUtility(base + "Lines.php", "UTF-8");
        multipart.addFormField("sessions[]", "CHAT_SESSION_1");
        // A null value is left out of the body, which the check that "country" is absent confirms.
        multipart.addFormField("country", null);
        multipart.addFormField("sessions[]", "CHAT_SESSION_2");
        multipart.addFilePart("file", file);
        // A null file adds no part, so the body holds three parts: two fields and one file.
        multipart.addFilePart("file", null);
        List<String> lines = multipart.finish();
        file.delete();

        assertTrue(lines instanceof ArrayList);
        // "Connected\n\n0\n" splits into three lines; the empty middle line is kept and no empty
        // line follows the last one.
        assertEquals(Arrays.asList("Connected", "", "0"), lines);
        assertTrue(contentType.startsWith("multipart/form-data; boundary="));
        String boundary = contentType.substring(contentType.indexOf('=') + 1);
        assertTrue(body.indexOf("CHAT_SESSION_1") < body.indexOf("CHAT_SESSION_2"));
        assertFalse(body.contains("country"));
        assertTrue(body.contains("name=\"file\"; filename=\"" + file.getName() + "\"\r\nContent-Type: image/jpeg"));
        assertTrue(body.contains("\r\n\r\nJPEGDATA\r\n--" + boundary + "--\r\n"));
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
        // number of opening delimiters, which here is 3.
        assertEquals(3, body.split("--" + boundary + "\r\n", -1).length - 1);
    }

    @Test
    public void bytesKeptWholeAndEmptyReplyEmpty() throws IOException {
        // The bytes 0 and 255 show that dataFinish returns the raw reply rather than decoded text.
        assertArrayEquals(new byte[]{0, (byte) 255, 10}, new MultipartUtility(base + "Bytes.php", "UTF-8").dataFinish());
        assertEquals(0, new MultipartUtility(base + "Empty.php", "UTF-8").dataFinish().length);
        assertTrue(new MultipartUtility(base + "Empty.php", "UTF-8").finish().isEmpty());
    }

    @Test
    public void errorStatusThrows() throws IOException {
        // The same 404 case runs through finish when i is 0 and through dataFinish when i is 1.
        for (int i = 0; i < 2; i++) {
            MultipartUtility multipart = new MultipartUtility(base + "Missing.php", "UTF-8");
            multipart.addFormField("user", "ann");
            try {
                if (i == 0) multipart.finish(); else multipart.dataFinish();
                fail("an error page was read as a reply");
            } catch (IOException expected) {
                // Both calls must throw an IOException whose message carries the status code.
                assertTrue(expected.getMessage().contains("404"));
            }
        }
    }
}

package com.dorrito.reverb;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Posts one multipart/form-data request. Each server call builds its own instance: fields and
 * files are written in the order they are added, and finish or dataFinish sends the request and
 * returns the reply as lines or as bytes.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";

    private final String boundary = "ReverbBoundary" + UUID.randomUUID().toString().replace("-", "");
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    /**
     * Opens the connection and the request body.
     * @param requestURL server script
     * @param charset charset of the text fields and of the reply's lines
     */
    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setConnectTimeout(15000);
        httpConn.setReadTimeout(60000);
        // Chunked, so large files are streamed instead of held in memory.
        httpConn.setChunkedStreamingMode(0);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        outputStream = httpConn.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset));
    }

    /**
     * Adds a text field; a null value is left out.
     */
    public void addFormField(String name, String value) {
        if (value == null)
            return;
        writer.append("--").append(boundary).append(LINE_FEED)
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED)
                .append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED)
                .append(LINE_FEED).append(value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Adds a file part, streamed from the file; a null file is skipped.
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        if (uploadFile == null)
            return;
        String type = URLConnection.guessContentTypeFromName(uploadFile.getName());
        writer.append("--").append(boundary).append(LINE_FEED)
                .append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(uploadFile.getName()).append("\"").append(LINE_FEED)
                .append("Content-Type: ").append(type != null ? type : "application/octet-stream").append(LINE_FEED)
                .append("Content-Transfer-Encoding: binary").append(LINE_FEED)
                .append(LINE_FEED);
        writer.flush();

        try (InputStream in = new FileInputStream(uploadFile)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                outputStream.write(buffer, 0, read);
        }
        outputStream.flush();
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Sends the request and returns the reply's lines (an ArrayList, empty for an empty reply).
     * @throws IOException when the request fails or the status is not 2xx
     */
    public List<String> finish() throws IOException {
        ArrayList<String> response = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(reply(), charset))) {
            String line;
            while ((line = reader.readLine()) != null)
                response.add(line);
        } finally {
            httpConn.disconnect();
        }
        return response;
    }

    /**
     * Sends the request and returns the reply's bytes (never null).
     * @throws IOException when the request fails or the status is not 2xx
     */
    public byte[] dataFinish() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = reply()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                data.write(buffer, 0, read);
        } finally {
            httpConn.disconnect();
        }
        return data.toByteArray();
    }

    // Closes the body with the final boundary and opens the reply when the status is 2xx.
    private InputStream reply() throws IOException {
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        writer.close();
        if (writer.checkError())
            throw new IOException("Request to " + httpConn.getURL() + " was not sent");
        int status = httpConn.getResponseCode();
        if (status < 200 || status > 299)
            throw new IOException("Server returned status " + status + " for " + httpConn.getURL());
        return httpConn.getInputStream();
    }
}

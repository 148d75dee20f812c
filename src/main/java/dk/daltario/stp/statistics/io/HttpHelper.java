/*
 * Sends one JSON body per call over a new HttpURLConnection and reads the whole answer into a
 * string, blocking until done. Every failure, thrown or signalled by status, becomes a null
 * result, so callers see either text or null.
 */
package dk.daltario.stp.statistics.io;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Blocking JSON POST for the statistics Api; run it off the main thread.
 */
public class HttpHelper {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Posts the JSON body to the address and returns the answer's body, or null when the request
     * fails or the server answers with an error status.
     */
    public String executePostRequest(String address, String jsonBody) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            // Encoded as UTF-8 to match the charset named in Content-Type; a null body throws here
            // and the catch below turns it into null.
            byte[] body = jsonBody.getBytes(UTF_8);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                // Closing the stream ends the request body; the answer is only read after this.
                out.close();
            }

            // getResponseCode sends the request if it has not gone yet and blocks for the status;
            // 404 or 500 give null, and anything below 400 goes on to read the body.
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, read);
                }
                return new String(answer.toByteArray(), UTF_8);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Malformed addresses, I/O errors and a null body all end here.
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, early returns included, so the connection is always
                // released.
                connection.disconnect();
            }
        }
    }
}

/*
 * Uploads a local file to one URL with an HTTP PUT and returns the server's status code. The URL
 * is parsed once in the constructor, and each put call opens its own connection, streams the file
 * and disconnects in a finally block, so one object can send several uploads.
 */
package smile.web.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A plain HTTP request to one URL.
 */
public class HttpRequest {

    private URL url;

    public HttpRequest(String url) throws Exception {
        this.url = new URL(url);
    }

    /**
     * Upload a file with PUT
     *
     * @param file the file to send
     * @return the HTTP response code
     */
    public int put(File file) throws Exception {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setRequestMethod("PUT");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/octet-stream");
            // Sends the file length as Content-Length and streams the body without buffering it
            // all in memory. The bytes written must add up to exactly this length, so a file that
            // changes size during the upload makes the request fail.
            con.setFixedLengthStreamingMode(file.length());
            InputStream is = new FileInputStream(file);
            try {
                OutputStream os = con.getOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) != -1) {
                    os.write(buf, 0, n);
                }
                os.close();
            } finally {
                is.close();
            }
            return con.getResponseCode();
        } finally {
            con.disconnect();
        }
    }
}

/*
 * Every request goes through open, which percent-encodes the URL, sets the connect and read
 * timeouts and turns caching off. request and requestPOST read the answer through readAnswer,
 * which replaces a non-JSON body on a 3xx or error status with a small JSON result. Uploads stream
 * a CustomMultiPartEntity with a fixed length. Downloads follow up to MAX_REDIRECTS redirects by
 * hand and copy the body to the caller's stream, reporting progress at a limited rate. Each
 * connection is disconnected in a finally block.
 */
package com.privotra.thetachat.service.httpclient;

import android.util.Log;

import com.dropbox.client2.ProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP calls to the backend and to file links, with finite timeouts.
 */
public class HttpUtils {
    private static final String TAG = HttpUtils.class.getSimpleName();

    /**
     * In ms: 15 s to connect, 30 s between reads for API calls, and 60 s for file transfers.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final int TRANSFER_READ_TIMEOUT = 60000;
    private static final int MAX_REDIRECTS = 5;

    /** GET; the body of the answer. */
    public static String request(String url) throws IOException {
        HttpURLConnection conn = open(url, READ_TIMEOUT);
        try {
            conn.setRequestMethod("GET");
            return readAnswer(conn);
        } finally {
            conn.disconnect();
        }
    }

    /** POST of the URL's query as a form to the URL's path; the body of the answer. */
    public static String requestPOST(String url) throws IOException {
        // Encoded here and again in open. Existing valid %XX sequences are kept, so the second
        // pass changes nothing.
        String target = encodeUrl(url);
        String query = "";
        int q = target.indexOf('?');
        if (q >= 0) {
            query = target.substring(q + 1);
            target = target.substring(0, q);
        }
        HttpURLConnection conn = open(target, READ_TIMEOUT);
        try {
            byte[] body = query.getBytes("UTF-8");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The fixed length comes from the UTF-8 bytes, not from the string length.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            return readAnswer(conn);
        } finally {
            conn.disconnect();
        }
    }

    /** Multipart POST of the file in the field "file"; the body of the answer. */
    public static String uploadFileByHttpPost(String url, File file,
            CustomMultiPartEntity.ProgressListener listener) throws IOException {
        CustomMultiPartEntity entity = new CustomMultiPartEntity("file", file, listener);
        HttpURLConnection conn = open(url, TRANSFER_READ_TIMEOUT);
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", entity.getContentType());
            // Streamed, not buffered, so the progress follows what goes out.
            conn.setFixedLengthStreamingMode((int) entity.getContentLength());
            OutputStream out = conn.getOutputStream();
            try {
                entity.writeTo(out);
            } finally {
                out.close();
            }
            return readAnswer(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * GET of a file link, following redirects, into out (which is closed); true when the answer
     * was 200 and all of its body was written.
     */
    public static boolean downloadDropbox(String url, OutputStream out, ProgressListener listener)
            throws IOException {
        HttpURLConnection conn = null;
        try {
            String target = url;
            for (int i = 0; ; i++) {
                conn = open(target, TRANSFER_READ_TIMEOUT);
                // Redirects are handled in this loop rather than by the connection.
                conn.setInstanceFollowRedirects(false);
                int code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                // A 3xx with a Location header moves on, resolved against the current URL so
                // relative locations work. After MAX_REDIRECTS hops, a further 3xx falls through
                // to the non-200 branch and returns false.
                if (code >= 300 && code < 400 && location != null && i < MAX_REDIRECTS) {
                    target = new URL(conn.getURL(), location).toString();
                    conn.disconnect();
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Download " + target + ": HTTP " + code);
                    return false;
                }
                break;
            }
            // An unknown length (-1) becomes 0, and the final check then passes for any byte
            // count.
            long total = conn.getContentLength();
            if (total < 0) {
                total = 0;
            }
            // Progress fires on the first buffer, because last starts at 0, and then at most once
            // per progressInterval ms. The final buffer may go unreported.
            long interval = listener != null ? listener.progressInterval() : 0;
            long last = 0;
            long done = 0;
            InputStream in = conn.getInputStream();
            try {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (listener != null && now - last >= interval) {
                        last = now;
                        listener.onProgress(done, total);
                    }
                }
            } finally {
                in.close();
            }
            out.flush();
            // Example: 1000 bytes announced and 1000 written gives true; a body cut short at 800
            // gives false.
            return total == 0 || done == total;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // out is closed on every path, including a non-200 answer or an exception.
            out.close();
        }
    }

    private static HttpURLConnection open(String url, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(readTimeout);
        conn.setUseCaches(false);
        return conn;
    }

    /**
     * The body of the answer; for an error status without a JSON body, {"result":"<status>"}.
     */
    private static String readAnswer(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // Below 400 the normal stream is read, otherwise the error stream. A null stream reads as
        // an empty body.
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        String body = in != null ? readAll(in) : "";
        // Example: a 404 with an HTML page returns {"result":"404"}, while a 500 whose body starts
        // with '{' is returned as it is. A 3xx answer is handled the same way.
        if (code >= 300 && !body.trim().startsWith("{")) {
            return "{\"result\":\"" + code + "\"}";
        }
        return body;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            // The whole body is decoded as UTF-8, whatever charset the server names.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Percent-encodes the characters that may not stand in a URL (spaces, non-ASCII and the
     * like); "%XX" sequences already there are kept.
     */
    static String encodeUrl(String url) {
        StringBuilder sb = new StringBuilder(url.length());
        byte[] bytes;
        try {
            bytes = url.getBytes("UTF-8");
        } catch (IOException e) {
            return url;
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            // Printable ASCII other than space and the listed characters is kept, so ?, & and /
            // survive and the URL keeps its structure. '#' is in the list, so it is encoded too.
            boolean keep = b > 0x20 && b < 0x7f && "\"<>\\^`{|}#".indexOf(b) < 0;
            if (b == '%') {
                // A '%' is kept only when two hex digits follow. Example: "50%" becomes "50%25",
                // while "%20" stays as it is.
                keep = i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2]);
            }
            if (keep) {
                sb.append((char) b);
            } else {
                // Every other byte becomes %XX in upper-case hex. Example: a space gives %20, and
                // "é", which is two UTF-8 bytes, gives %C3%A9.
                sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return sb.toString();
    }

    private static boolean isHex(byte b) {
        return Character.digit((char) b, 16) >= 0;
    }
}

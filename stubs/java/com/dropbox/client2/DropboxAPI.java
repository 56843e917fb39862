/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2), a cloud service that cannot be reached
 * here. The "cloud" is a local folder: the Java system property "dropbox.dir", by default
 * <external storage>/Dropbox. Uploads are copied into it; a shared link is an http URL,
 * http://localhost:<port>/s/<path>, served from that folder by a small HTTP server this class
 * starts on the first share (port: system property "dropbox.port", by default a free one).
 * The app appends "?dl=1" to a link before it downloads it; the server ignores the query.
 */
package com.dropbox.client2;

import android.os.Environment;
import android.util.Log;

import com.dropbox.client2.session.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class DropboxAPI<SESS_T extends Session> {

    private static final String TAG = "DropboxAPI";

    private static ServerSocket shareServer;

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /** A file in the folder; path is relative to the folder and starts with "/". */
    public static class Entry {
        public String path;
    }

    /** A shared link to a file. */
    public static class DropboxLink {
        public String url;
    }

    /** An upload that runs when upload() is called. */
    public interface UploadRequest {
        Entry upload() throws IOException;
    }

    /**
     * Prepares the upload of length bytes from in to path. An existing file is not replaced: the
     * new one is stored as "name (1).ext" and so on, and the Entry tells the path used.
     * parentRev is not used. The stream is closed when the upload ends.
     */
    public UploadRequest putFileRequest(final String path, final InputStream in, final long length,
            String parentRev, final ProgressListener listener) {
        return new UploadRequest() {
            @Override
            public Entry upload() throws IOException {
                File target = new File(folder(), path);
                String name = target.getName();
                int dot = name.lastIndexOf('.');
                String base = dot > 0 ? name.substring(0, dot) : name;
                String ext = dot > 0 ? name.substring(dot) : "";
                for (int n = 1; target.exists(); n++) {
                    target = new File(target.getParentFile(), base + " (" + n + ")" + ext);
                }
                target.getParentFile().mkdirs();

                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buf = new byte[8192];
                    long done = 0;
                    long reported = 0;
                    long last = System.currentTimeMillis();
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (listener != null && now - last >= listener.progressInterval()) {
                            listener.onProgress(done, length);
                            reported = done;
                            last = now;
                        }
                    }
                    if (listener != null && reported != done) {
                        listener.onProgress(done, length);
                    }
                } finally {
                    out.close();
                    in.close();
                }

                Entry e = new Entry();
                e.path = path.substring(0, path.lastIndexOf('/') + 1) + target.getName();
                return e;
            }
        };
    }

    /** Gives the http link of a file in the folder. */
    public DropboxLink share(String path) throws IOException {
        File file = new File(folder(), path);
        if (!file.isFile()) {
            // A missing file throws FileNotFoundException here, while the Dropbox SDK reports it
            // as a DropboxServerException with status 404.
            throw new FileNotFoundException(path);
        }
        StringBuilder url = new StringBuilder("http://localhost:").append(sharePort()).append("/s");
        for (String part : path.split("/")) {
            if (part.length() > 0) {
                url.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
            }
        }
        DropboxLink link = new DropboxLink();
        link.url = url.toString();
        return link;
    }

    private static File folder() {
        String dir = System.getProperty("dropbox.dir");
        return dir != null ? new File(dir) : new File(Environment.getExternalStorageDirectory(), "Dropbox");
    }

    private static synchronized int sharePort() throws IOException {
        if (shareServer == null) {
            shareServer = new ServerSocket(Integer.getInteger("dropbox.port", 0), 50,
                    InetAddress.getByName("localhost"));
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            final Socket s = shareServer.accept();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    serve(s);
                                }
                            }).start();
                        } catch (IOException e) {
                            Log.e(TAG, "share server", e);
                            return;
                        }
                    }
                }
            }, "dropbox-share");
            t.setDaemon(true);
            t.start();
        }
        return shareServer.getLocalPort();
    }

    /** Answers one "GET /s/<path>" with the file's bytes, anything else with 404. */
    private static void serve(Socket s) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            String request = reader.readLine();
            String header;
            do {
                header = reader.readLine();
            } while (header != null && header.length() > 0);

            File file = null;
            String[] parts = request == null ? new String[0] : request.split(" ");
            if (parts.length >= 2 && parts[0].equals("GET") && parts[1].startsWith("/s/")) {
                String target = parts[1];
                int q = target.indexOf('?');
                if (q >= 0) {
                    target = target.substring(0, q);
                }
                File root = folder().getCanonicalFile();
                File f = new File(root, URLDecoder.decode(target.substring(2), "UTF-8")).getCanonicalFile();
                if (f.isFile() && f.getPath().startsWith(root.getPath() + File.separator)) {
                    file = f;
                }
            }

            OutputStream out = s.getOutputStream();
            if (file == null) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
            } else {
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                        + file.length() + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "share server", e);
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }
}

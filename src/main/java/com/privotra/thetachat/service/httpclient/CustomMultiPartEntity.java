/*
 * Builds the multipart head and tail once in the constructor, around a boundary made from the
 * current time. writeTo then streams the head, the file bytes and the tail. getContentLength adds
 * up their sizes, so the file must not change between reading the length and calling writeTo. The
 * listener gets the running total of file bytes after each buffer; the head and tail are not
 * counted.
 */
package com.privotra.thetachat.service.httpclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A multipart/form-data body holding one file, which tells its listener how many bytes of the file
 * have been written so far.
 */
public class CustomMultiPartEntity {

    public interface ProgressListener {
        /** num: bytes of the file written so far. */
        void transferred(long num);
    }

    private static final String CRLF = "\r\n";

    private final File file;
    private final ProgressListener listener;
    private final String boundary;
    private final byte[] head;
    private final byte[] tail;

    public CustomMultiPartEntity(String fieldName, File file, ProgressListener listener) {
        this.file = file;
        this.listener = listener;
        this.boundary = "----ThetaChatBoundary" + Long.toHexString(System.currentTimeMillis());
        // Quotes in the file name become underscores so the quoted filename parameter stays well
        // formed. The field name is used unchanged.
        String name = file.getName().replace("\"", "_");
        head = bytes("--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + name + "\"" + CRLF
                + "Content-Type: application/octet-stream" + CRLF
                + CRLF);
        // The closing delimiter begins with CRLF, which ends the file part.
        tail = bytes(CRLF + "--" + boundary + "--" + CRLF);
    }

    private static byte[] bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public long getContentLength() {
        // File length plus the byte counts of the UTF-8 head and tail. A missing file reports a
        // length of 0 here.
        return head.length + file.length() + tail.length;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(head);
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[16 * 1024];
            long total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                total += n;
                // A null listener is allowed.
                if (listener != null) {
                    listener.transferred(total);
                }
            }
        } finally {
            in.close();
        }
        out.write(tail);
        out.flush();
    }
}

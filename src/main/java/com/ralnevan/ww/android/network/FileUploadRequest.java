package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.util.RequestBody;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.UUID;

/**
 * Uploads a file for a user: a POST of a multipart/form-data body with the fields "user_id" and
 * "file", sent through the given client to its URL. The file is read while the request is sent,
 * in the background. A choice that is no local file is sent by its name instead.
 */
public class FileUploadRequest {

    private final NetworkClient connection;
    private final String userId;
    private final File file;
    private final JsonResponseListener listener;

    public FileUploadRequest(NetworkClient connection, String userId, File file, JsonResponseListener listener) {
        this.connection = connection;
        this.userId = userId;
        this.file = file;
        this.listener = listener;
    }

    /**
     * Sends a choice that is not a local file, such as a badge's icon URL, as the text of the
     * form field "file" beside "user_id"; the given listener gets the outcome.
     */
    public void send(JsonResponseListener responseListener) {
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        RequestBody body = new RequestBody();
        body.put("user_id", userId);
        // a File holds "http://host/x" as "http:/host/x": the scheme's "//" comes back
        body.put("file", file.getPath().replaceFirst("^(\\w+):/", "$1://"));
        request.setBody(body);
        connection.send(request, responseListener);
    }

    /**
     * Uploads the file; the listener given to the constructor gets the outcome.
     */
    public void upload() {
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setBody(new MultipartEntity(userId, file));
        connection.send(request, listener);
    }

    private static final class MultipartEntity extends AbstractHttpEntity {
        private final File file;
        private final byte[] head;
        private final byte[] tail;

        MultipartEntity(String userId, File file) {
            this.file = file;
            String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
            String type = URLConnection.guessContentTypeFromName(file.getName());
            setContentType("multipart/form-data; boundary=" + boundary);
            head = bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"user_id\"\r\n\r\n" + userId
                    + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: " + (type != null ? type : "application/octet-stream")
                    + "\r\n\r\n");
            tail = bytes("\r\n--" + boundary + "--\r\n");
        }

        private static byte[] bytes(String s) {
            try {
                return s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean isRepeatable() {
            return true;
        }

        @Override
        public long getContentLength() {
            return head.length + file.length() + tail.length;
        }

        @Override
        public InputStream getContent() {
            throw new UnsupportedOperationException("Use writeTo");
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            out.write(head);
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            out.write(tail);
            out.flush();
        }

        @Override
        public boolean isStreaming() {
            return false;
        }
    }
}

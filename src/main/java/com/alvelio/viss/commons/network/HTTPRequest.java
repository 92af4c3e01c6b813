/*
 * Performs blocking HTTP requests and returns the raw response body as bytes. sendRequest puts the
 * query in the URL for GET; for POST it writes the query into the body, either URL-encoded or,
 * when a file path is given, as multipart text parts followed by the image re-encoded as JPEG.
 * IOExceptions go to one static Observable shared by all callers. onApplicationCreate installs a
 * TLS socket factory as the process-wide HTTPS default.
 */
package com.alvelio.viss.commons.network;

import android.graphics.Bitmap;
import android.util.Log;

import com.alvelio.viss.commons.bitmap.ImageUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Observable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;

public class HTTPRequest {
    /**
     * Connect timeout in milliseconds (30 s); it does not limit how long reading the response may
     * take.
     */
    final static int CONNECT_TIMEOUT = 30000;
    final static String lineEnd = "\r\n";
    /**
     * Multipart delimiter named in the Content-Type header: each part starts with two hyphens plus
     * this value, and the body ends with it followed by two more hyphens.
     */
    final static String boundary = "=========";

    final static String twoHyphens = "--";

    /**
     * Set by cancel(); an async JSONRequest checks it only when delivering its result, so the HTTP
     * exchange itself still runs to the end.
     */
    private boolean canceled = false;

    /**
     * Observable only notifies after setChanged(), which is protected. Calling it in
     * notifyObservers lets notifyObservers from this class always reach observers.
     */
    private static Observable networkErrorObservable = new Observable() {
        @Override
        public boolean hasChanged() {
            return true;
        }

        @Override
        public void notifyObservers(Object data) {
            setChanged();
            super.notifyObservers(data);
        }
    };

    /**
     * Writes each query entry as its own text/plain part, skipping entries whose value is null or
     * empty; the closing delimiter is not written here, so writePostRequestFile has to follow.
     */
    final static void writePostRequestQuery(OutputStream os, RequestQuery queries) {
        OutputStreamWriter osw = new OutputStreamWriter(os);

        for (Iterator<String> it = queries.keySet().iterator();it.hasNext();) {
            String name = it.next();
            String value = (String)queries.get(name);

            if (value == null || value.equals("")) {
                continue;
            }

            try {
                Log.d("REQUEST", String.format("name: %s, value: %s", name, value));
                osw.write(twoHyphens + boundary + lineEnd);
                osw.write("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
                osw.write("Content-Type: text/plain; " + lineEnd);
                osw.write("Content-Length: " + value.length() + lineEnd);
                osw.write(lineEnd);
                osw.write(value + lineEnd);

                // Flushing per part pushes the writer's buffered characters into the stream before
                // the file part is written to it through a different wrapper.
                osw.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes the image at filePath, re-encodes it as JPEG at quality 90 and writes it as the
     * photo part, then closes the multipart body; if the image cannot be decoded nothing is
     * written.
     */
    final static void writePostRequestFile(OutputStream os, String filePath) {
        Log.d("REQUEST", String.format("name: %s, value: %s", "file", filePath));

        final int maxBufferSize = 8192;
        File file = new File(filePath);
        Bitmap bitmap = ImageUtil.getImageFile(filePath);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if(bitmap == null){
            Log.e("UPLOAD", "Null image");
        }else{
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            byte[] bitmapdata = baos.toByteArray();

            ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
            DataOutputStream dos = new DataOutputStream(os);

            int bytesRead, bytesAvailable, bufferSize;
            try {
                // A ByteArrayInputStream reports all remaining bytes as available, so each read
                // fills the buffer: a 20000-byte JPEG goes out as 8192, 8192 and 3616 bytes, after
                // which the next read returns no data and the loop stops.
                bytesAvailable = bs.available();

                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];

                bytesRead = bs.read(buffer, 0, bufferSize);

                if (bytesRead != 0) {
                    // Each part opens with its own delimiter line, the file part too.
                    dos.writeBytes(twoHyphens + boundary + lineEnd);
                    dos.writeBytes("Content-Disposition: form-data; name=\"photo\";filename=\"" + file.getName() + "\"" + lineEnd);
                    dos.writeBytes("Content-Type: image/jpeg" + lineEnd);
                    dos.writeBytes(lineEnd);
                }

                while (bytesRead > 0) {
                    dos.write(buffer, 0, bufferSize);
                    bufferSize = Math.min(bs.available(), maxBufferSize);

                    bytesRead = bs.read(buffer, 0, bufferSize);
                }

                bs.close();

                // The CRLF ends the image data, and the delimiter with trailing hyphens ends the
                // whole multipart body.
                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                dos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the response body, or an empty array when the URL is malformed or an IOException
     * occurs; only the IOException notifies networkErrorObservable.
     */
    public static byte[] sendRequest(String path, boolean usePostMethod, RequestQuery query, String filePath) {
        byte[] bytes = new byte[]{};
        int resCode = 0;

        HttpURLConnection urlConnection = null;

        // For debug: the address as sent. A POST query goes in the body, where a password may be,
        // and is not logged.
        String requestStr = "";
        if (usePostMethod == false && query != null) {
            requestStr = "?" + query.getQueryString();
        }
        Log.d(HTTPRequest.class.getSimpleName(), path + requestStr);

        // For GET the URL-encoded query is appended, e.g. path?&a=1 for a single entry a=1, since
        // getQueryString begins every pair with an ampersand.
        if (usePostMethod == false && query != null) {
            path = path + "?" + query.getQueryString();
        }

        try {
            URL url = new URL(path);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

            //// Write query parameters
            if (usePostMethod == true && query != null) {
                // Reached only with a non-null query; a POST call with a null query skips this
                // block and goes out with the default GET method and no body.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                if (filePath != null) {
                    urlConnection.setRequestProperty("Content-Type", "multipart/form-data; charset=utf-8; boundary="+boundary);
                }

                BufferedOutputStream bos = new BufferedOutputStream(urlConnection.getOutputStream());
                if (filePath == null) {
                    OutputStreamWriter osw = new OutputStreamWriter(bos);
                    // Without a file the body is the URL-encoded query string, the same text a GET
                    // would put after the question mark.
                    osw.write(query.getQueryString());
                    osw.flush();
                } else {
                    // Query parts must come first because writePostRequestFile writes the closing
                    // delimiter.
                    writePostRequestQuery(bos, query);
                    writePostRequestFile(bos, filePath);
                }

                bos.close();
            }

            if (resCode == HttpURLConnection.HTTP_MOVED_PERM || resCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                path = urlConnection.getHeaderField("Location");
            } else {
                // Reads the whole body into memory; HttpURLConnection throws an IOException here
                // for error statuses, which the catch below handles.
                InputStream in = urlConnection.getInputStream();

                bytes = IOUtils.toByteArray(in);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            getNetworkErrorObservable().notifyObservers(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // resCode가 302인 경우 redirect를 처리하기 위해 재귀 호출
        if (resCode == HttpURLConnection.HTTP_MOVED_TEMP || (resCode == HttpURLConnection.HTTP_MOVED_PERM && path != null)) {
            bytes = sendRequest(path, usePostMethod, query, filePath);
        }

        return bytes;
    }

    public static final void onApplicationCreate() {
        buildSSLContext();
    }

    private static final SSLContext buildSSLContext() {
        SSLContext sc = null;

        try {
            sc = SSLContext.getInstance("TLS");
            // Platform default trust managers verify the server certificate chain
            sc.init(null, null, new SecureRandom());
            // Replaces the default SSLSocketFactory for every HttpsURLConnection created later in
            // the process; on an exception the previous default stays in place.
            useDefaultSocketFactory(sc);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        return sc;
    }

    private static void useDefaultSocketFactory(SSLContext sc) throws IllegalArgumentException {
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }

    public static Observable getNetworkErrorObservable() {
        return networkErrorObservable;
    }
}

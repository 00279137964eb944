package library.network;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the params as multipart form data to params.get("url") as soon as it is created, and hands
 * the reply (null on failure) to the listener on the main thread with the request code.
 */
public class MultipartUploader extends AsyncTask<Void, Void, String> {
    /**
     * One boundary per class load, shared by every upload. No part's content may contain it.
     */
    private static final String BOUNDARY = "----MultipartUploader" + System.currentTimeMillis();
    private final HashMap<String, String> params;
    private final int requestCode;
    private final ResultListener listener;

    public MultipartUploader(Activity activity, HashMap<String, String> params, int requestCode, ResultListener listener) {
        this.params = params;
        this.requestCode = requestCode;
        this.listener = listener;
        // The upload starts here, so the constructor must run on the main thread, and each
        // instance sends only once.
        execute();
    }

    /**
     * Every entry but "url" goes as a text part; "picture" goes as a file part, and only when it
     * names an existing file. Null values are left out.
     */
    @Override
    protected String doInBackground(Void... unused) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params.get("url")).openConnection();
            // setDoOutput makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            for (Map.Entry<String, String> entry : params.entrySet()) {
                boolean picture = entry.getKey().equals("picture");
                // Skipped: the url itself, null values, and a picture path that is not an existing
                // file.
                if (entry.getKey().equals("url") || entry.getValue() == null
                        || picture && !new File(entry.getValue()).isFile())
                    continue;
                out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"");
                if (picture) {
                    out.writeBytes("; filename=\"" + new File(entry.getValue()).getName()
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    copy(new FileInputStream(entry.getValue()), out);
                } else {
                    out.writeBytes("\r\n\r\n");
                    // writeBytes keeps only the low byte of each char, so values are encoded with
                    // getBytes("UTF-8") instead.
                    out.write(entry.getValue().getBytes("UTF-8"));
                }
                // Each part ends with CRLF before the next boundary line.
                out.writeBytes("\r\n");
            }
            // The closing boundary carries a trailing "--".
            out.writeBytes("--" + BOUNDARY + "--\r\n");
            // Closing ends the body; the reply is read only after this.
            out.close();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // getInputStream throws for an HTTP error status, so such replies also yield null.
            copy(connection.getInputStream(), reply);
            return reply.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // The listener must not be null here, unlike in FormRequest.
        listener.onUploadResult(result, requestCode);
    }

    /**
     * Copies the stream into the output and closes the stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Closes only in; out stays open for the caller.
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
    }
}

/*
 * Reads a raw resource as text, decoding it with the platform's default charset.
 */
package library.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RawResourceReader {

    public static String readRawResource(Context context, int rawResourceId) throws IOException {
        InputStream inputStream = context.getResources().openRawResource(rawResourceId);

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        StringBuffer body = new StringBuffer();

        // readLine drops line breaks, so a resource holding "a", a newline and "b" comes back as
        // "ab".
        while ((line = bufferedReader.readLine()) != null) {
            body.append(line);
        }
        bufferedReader.close();
        return body.toString();
    }
}

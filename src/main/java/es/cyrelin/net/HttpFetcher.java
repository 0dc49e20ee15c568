/*
 * Performs a blocking HTTP GET and returns the response body as text. The body is read line by
 * line, and every failure is logged and reported as a null result rather than thrown.
 */
package es.cyrelin.net;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class HttpFetcher {

    private static final String tag = HttpFetcher.class.getSimpleName();

    /**
     * Joins the lines with '\n' after each one, so "a\r\nb" becomes "a\nb\n". Each line is decoded
     * with the default charset. The stream is always closed. A read error returns whatever was
     * collected so far.
     */
    private String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = "";
        StringBuilder total = new StringBuilder();

        try {

            while ( (line = reader.readLine()) != null ) {
                total.append(line).append('\n');
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return total.toString();
    }

    /**
     * Returns null for a malformed URL, an error status or a network error, because getInputStream
     * throws and only the log records the cause.
     */
    public String get(String url) {

        String result = null;

        URL endpoint = null;
        HttpURLConnection urlConnection = null;

        try {

            endpoint = new URL(url);
            urlConnection = (HttpURLConnection)endpoint.openConnection();
            urlConnection.setRequestMethod("GET");

            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            result = this.readStream(in);

        } catch (MalformedURLException e) {
            Log.e(tag, "MalformedURLException: " + e.getMessage());
        } catch (ProtocolException e) {
            Log.e(tag, "ProtocolException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(tag, "IOException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(tag, "Exception: " + e.getMessage());
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        return result;
    }
}

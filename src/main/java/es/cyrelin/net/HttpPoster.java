/*
 * Sends a form-encoded HTTP POST and returns the response body as text. encodeParams builds the
 * URL-encoded body, post writes it and then reads the reply through readStream. Any failure is
 * logged and gives null.
 */
package es.cyrelin.net;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpPoster {

    private static final String tag = HttpFetcher.class.getSimpleName();

    /**
     * Appends '\n' after every line, decodes with the default charset and always closes the
     * stream. An I/O error returns the partial text.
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
     * Keys and values are URL-encoded as UTF-8 and joined with '&'. For example, {a="x y"} gives
     * "a=x+y". Pair order follows HashMap iteration, and a null value makes encode throw.
     */
    private String encodeParams(HashMap<String,String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet())
        {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    public String post(String url, HashMap<String, String> params) {

        String result = null;

        URL endpoint = null;
        HttpURLConnection urlConnection = null;

        try {

            endpoint = new URL(url);
            urlConnection = (HttpURLConnection)endpoint.openConnection();
            // Both connecting and waiting for data give up after 15 seconds; the resulting
            // IOException ends in a null result.
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            // Output must be enabled before getOutputStream, which turns the request into a
            // body-carrying POST.
            urlConnection.setDoOutput(true);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(this.encodeParams(params));
            writer.flush();
            // The body is flushed and closed before getInputStream, which sends the request and
            // reads the status.
            writer.close();
            os.close();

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

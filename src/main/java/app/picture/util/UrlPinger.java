/*
 * Sends fire-and-forget HTTP GET requests on a shared pool of two threads, so at most two requests
 * run at once and the rest wait their turn.
 */
package app.picture.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UrlPinger {
    public static ExecutorService executor = Executors.newFixedThreadPool(2);

    public static void pingUrl(String urlString) {
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlString);
                // A malformed URL throws MalformedURLException, a subclass of IOException, so the
                // catch below logs it.
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // Reading the response code sends the request and waits for the status line. The
                // code and the body are never read, and either timeout ends the wait after 5
                // seconds.
                connection.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }
}

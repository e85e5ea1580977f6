/*
 * Fetches a URL and returns its body as UTF-8 text split into lines. Any IOException, including an
 * error status that makes getInputStream throw, is printed and becomes null, so callers must tell
 * null (failure) apart from an empty list (empty body).
 */
package app.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取网页内容，按行返回
 */
public final class HttpTextFetcher {

    /**
     * Returns the lines of the response body, or null when the request fails.
     */
    public static List<String> fetchLines(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both the connect and each read give up after five seconds, so a dead server cannot
            // block the caller indefinitely.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                List<String> lines = new ArrayList<>();
                // readLine strips \n, \r or \r\n endings, so the lines come back without their
                // breaks.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    lines.add(line);
                }
                return lines;
            } finally {
                // Runs after the reader is closed, whether reading finished or threw.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

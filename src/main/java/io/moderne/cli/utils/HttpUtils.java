package io.moderne.cli.utils;

public class HttpUtils {

    private HttpUtils() {
    }

    /**
     * Appends a path that starts with a slash to a base URL, dropping the URL's own trailing slash.
     */
    public static String urlWithPath(String url, String path) {
        return (url.endsWith("/") ? url.substring(0, url.length() - 1) : url) + path;
    }
}

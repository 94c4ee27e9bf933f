package io.moderne.cli.utils;

public class HttpUtils {

    private HttpUtils() {
    }

    /**
     * Joins a base URL and a path with exactly one slash between them, whether or not the URL
     * ends with one or the path starts with one.
     */
    public static String urlWithPath(String url, String path) {
        String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        return path.startsWith("/") ? base + path : base + "/" + path;
    }
}

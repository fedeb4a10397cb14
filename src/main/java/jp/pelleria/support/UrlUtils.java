/*
 * Reads query parameters out of URL strings through Android's Uri parser, either as text or as an
 * int.
 */
package jp.pelleria.support;

import android.net.Uri;

import java.text.ParseException;

public final class UrlUtils {

    private UrlUtils() {}

    /**
     * The query parameter's value, or null when the URL has none of that name.
     */
    public static String getQuery(String url, String name) {
        return Uri.parse(url).getQueryParameter(name);
    }

    /**
     * The query parameter as a number; 0 when it is absent.
     */
    public static int getIntQuery(String url, String name) throws ParseException {
        String value = getQuery(url, name);
        if (value == null)
            return 0;

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // A value that is present but is not a decimal int, such as "abc" or "1.5", becomes a
            // ParseException that carries the raw value at offset 0. The absent case quietly gives
            // 0 instead.
            throw new ParseException(value, 0);
        }
    }
}

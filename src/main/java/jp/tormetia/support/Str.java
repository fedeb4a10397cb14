/*
 * String helpers: extract the braced argument from a custom-scheme URL, join a list with a
 * separator, and concatenate objects.
 */
package jp.tormetia.support;

import java.util.List;

public final class Str {
	private Str() {}

	public static String getCustomSchemeArgument(String enterPoint, String url) {
		String result = null;
		if (url.contains(enterPoint)) {
			String argStart = enterPoint + "{";
			// For enterPoint "cmd:" and url "x cmd:{abc}", start lands just after "cmd:{" and end
			// at the last '}', which gives "abc". If "cmd:{" is missing, indexOf returns -1 and
			// the result stays null.
			int start = url.indexOf(argStart) + argStart.length();
			int end = url.lastIndexOf('}');
			if (start >= argStart.length() && end >= start)
				result = url.substring(start, end);
		}
		return result;
	}

	public static String implode(List<String> list, String separator) {
		String result;
		if (list.size() == 0) {
			result = "";
		} else {
			StringBuilder sb = new StringBuilder();
			for (String s : list) {
				sb.append(separator).append(s);
			}
			// Every item is prefixed with the separator, then the first separator is cut off: [a,
			// b] becomes ",a,b" and then "a,b".
			result = sb.substring(separator.length());
		}
		return result;
	}

	public static final String connect(Object... strings) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0, len = strings.length; i < len; i++) {
			sb.append(strings[i]);
		}
		return sb.toString();
	}
}

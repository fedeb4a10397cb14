/*
 * Picks what to do for a URL that arrived through the app's custom scheme. handler() returns the
 * do-nothing DefaultHandler for an empty string. Otherwise it returns the browser handler when the
 * URL carries the web marker and yields a target, and DefaultHandler in every other case. Callers
 * can check canHandle before calling run.
 */
package jp.tormetia.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * クライアントがカスタムスキーマを介して呼び出すメソッドを解析し、呼び分けるクラス<br>
 * デフォルト実装はDefaultHandler（何もしない）
 *
 */
public final class CustomURIHandler {

	/**
	 * Handlerのインターフェース
	 *
	 */
	public interface Handler {
		/**
		 * この実装がURIを扱えるならtrue
		 * @param uri
		 * @return
		 */
		static boolean matches(String uri) { return false; }

		/**
		 * ハンドリングを実行
		 * @param context アプリケーションコンテキスト
		 */
		void run(Context context);

		/**
		 * この実装がURIを扱えるならtrue
		 * @return
		 */
		boolean canHandle();
	}

	/**
	 * 「カスタムスキーマ」のURIを判別し、外部ブラウザに渡す
	 */
	public static class ExternalWebBrowserHandler implements Handler {
		private static final String PATTERN = "#start_web:";
		private final Uri toOpenURI;
		@Override public boolean canHandle() { return true; }
		private static boolean matches(String uri) {
			// Needs the marker and a non-null parse; a null from parseURI sends the URL to
			// DefaultHandler.
			return uri.contains(PATTERN) && parseURI(uri) != null;
		}
		ExternalWebBrowserHandler(String uri) {
			toOpenURI = parseURI(uri);
		}

		static Uri parseURI(String uri) {
			// TextUtils.split keeps empty pieces, so "x#start_web:y" gives ["x", "y"] and the
			// target is "y", and a marker at the very end gives an empty target. Input with no
			// second piece throws an index error, which is caught and turns into null.
			String[] parts = TextUtils.split(uri, PATTERN);
			Uri output = null;
			try {
				output = Uri.parse(parts[1]);
			} catch (Exception e) { /* ignore */ }
			return output;
		}
		@Override public void run(Context context) {
			Intent intent = new Intent(Intent.ACTION_VIEW, toOpenURI);
			// The run context is an application context, not an Activity, and starting an activity
			// from such a context needs FLAG_ACTIVITY_NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				// A failure, for example no app able to view the target, is only logged and never
				// rethrown.
				Log.d("DGEG", "error: " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * デフォルトのハンドラ<br>
	 * 何もしない
	 *
	 */
	public static class DefaultHandler implements Handler {
		@Override public boolean canHandle() { return false; }
		private static boolean matches(String uri) { return uri.isEmpty(); }
		@Override public void run(Context context) { /* do nothing */ }
	}

	/**
	 * URIからそれに合ったHandlerを返す<br>
	 * デフォルトで始めに合致したHandlerを返す。<br>
	 * いずれにも合致しない場合はデフォルト実装（何もしない）を返す
	 * @param uri
	 * @return
	 */
	public static Handler handler(String uri) {
		if (DefaultHandler.matches(uri)) {
			return new DefaultHandler();
		}
		if (ExternalWebBrowserHandler.matches(uri)) {
			return new ExternalWebBrowserHandler(uri);
		}
		return new DefaultHandler();
	}
}

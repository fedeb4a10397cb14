package jp.tormetia.support;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import jp.pelleria.support.LocalizedStrings;

public class DialogManager {

	/**
	 * The dialog fragments read these keys in onCreateDialog.
	 */
	static final String TITLE = "title";
	static final String MESSAGE = "message";

	/**
	 * フラグメントを消す
	 * @param activity
	 * @param fragment
	 */
	public static void hideFragment(Activity activity, Fragment fragment) {
		activity.getFragmentManager().beginTransaction()
		  .remove(fragment)
		  .commit();
	}

	/**
	 * フラグメントを表示する。title と message はキーならその文字列に、そうでなければそのまま表示する
	 * @param activity
	 * @param fragment
	 * @param title
	 * @param message
	 * @param tagName
	 * @param listener
	 */
	public static void setDialogFragmentBase(Activity activity,
		Fragment fragment,
		String title,
		String message,
		String tagName,
		OnShowFragmentListener listener) {
		LocalizedStrings strings = new LocalizedStrings(activity);
		Bundle bundle = new Bundle();
		bundle.putString(TITLE, strings.get(title));
		bundle.putString(MESSAGE, strings.get(message));
		// Arguments are attached before the listener runs, so it can add extra keys such as
		// OK_TEXT to the same bundle.
		fragment.setArguments(bundle);
		if (listener != null) listener.onShowFragment(fragment, bundle);
		// Added with a tag and no container view.
		activity.getFragmentManager()
		  .beginTransaction()
		  .add(fragment, tagName)
		  .show(fragment)
		  .commit();
	}

	/**
	 * @see #setDialogFragmentBase(Activity, Fragment, String, String, String, OnShowFragmentListener)
	 */
	public interface OnShowFragmentListener {
		void onShowFragment(Fragment fragment, Bundle bundle);
	}
}

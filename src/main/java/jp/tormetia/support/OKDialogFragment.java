/*
 * Shows a non-cancelable dialog with a single button, built from the title and message in its
 * arguments. The button runs whatever listener was set. The dialog dismisses itself on pause.
 */
package jp.tormetia.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class OKDialogFragment extends DialogFragment {

	public static final String OK_TEXT = "OKText";

	/**
	 * This is a plain field, not part of the arguments. onCreateDialog reads it, so it must be set
	 * before the dialog is shown.
	 */
	DialogInterface.OnClickListener onClickListener;

	public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//タイトル，文章取得
		Bundle bundle = getArguments();
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
		  .setTitle(bundle.getString(DialogManager.TITLE, ""))
		  .setMessage(bundle.getString(DialogManager.MESSAGE, ""));

		setCancelable(false);

		// DialogManager does not set this key, so the button reads "OK" unless a caller adds
		// OK_TEXT to the arguments.
		String ok = bundle.getString(OK_TEXT, "OK");

		dialog.setPositiveButton(ok, onClickListener);

		return dialog.create();
	}

	@Override
	public void onPause() {
		super.onPause();
		dismiss();
	}
}

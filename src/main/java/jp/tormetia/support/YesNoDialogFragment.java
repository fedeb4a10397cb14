/*
 * Shows a non-cancelable two-button dialog built from the title and message that DialogManager
 * puts in its arguments. It dismisses itself whenever the fragment pauses.
 */
package jp.tormetia.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class YesNoDialogFragment extends DialogFragment {

	public static final String YES_TEXT = "YesText";
	public static final String NO_TEXT = "NoText";

	DialogInterface.OnClickListener onYesClickListener;
	DialogInterface.OnClickListener onNoClickListener;

	/**
	 * These are read only in onCreateDialog, so both must be set before the dialog is shown. They
	 * are plain fields, not part of the arguments.
	 */
	public void setOnClickListeners(DialogInterface.OnClickListener onYesClickListener,
		DialogInterface.OnClickListener onNoClickListener) {
		this.onYesClickListener = onYesClickListener;
		this.onNoClickListener = onNoClickListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//タイトル，文章取得
		Bundle bundle = getArguments();
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
		  .setTitle(bundle.getString(DialogManager.TITLE, ""))
		  .setMessage(bundle.getString(DialogManager.MESSAGE, ""));

		setCancelable(false);

		// DialogManager does not set these keys, so the buttons read はい and いいえ unless a caller
		// adds YES_TEXT and NO_TEXT to the arguments.
		String yes = bundle.getString(YES_TEXT, "はい");
		String no = bundle.getString(NO_TEXT, "いいえ");

		dialog.setPositiveButton(yes, onYesClickListener);
		dialog.setNegativeButton(no, onNoClickListener);

		return dialog.create();
	}

	@Override
	public void onPause() {
		super.onPause();
		dismiss();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
}

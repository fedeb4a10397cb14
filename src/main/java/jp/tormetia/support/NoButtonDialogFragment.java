/*
 * Shows a non-cancelable dialog with no buttons, using the title and message placed in its
 * arguments by DialogManager (empty when a key is missing). It dismisses itself whenever the
 * fragment pauses.
 */
package jp.tormetia.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class NoButtonDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//タイトル，文章取得
		Bundle bundle = getArguments();
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
		  .setTitle(bundle.getString(DialogManager.TITLE, ""))
		  .setMessage(bundle.getString(DialogManager.MESSAGE, ""));

		setCancelable(false);

		return dialog.create();
	}

	@Override
	public void onPause() {
		super.onPause();
		dismiss();
	}
}

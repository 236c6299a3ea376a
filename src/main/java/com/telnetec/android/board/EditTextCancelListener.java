/*
 * Cancel handler that passes its EditText to submitLicenseKey with false; EditTextOkListener sends
 * the same field with true.
 */
package com.telnetec.android.board;

import android.content.DialogInterface;
import android.widget.EditText;

final class EditTextCancelListener implements DialogInterface.OnCancelListener {
	final EditText editText;
	final CgActivity activity;
	EditTextCancelListener(CgActivity parent, EditText view) {
		activity = parent;
		editText = view;
	}

	public final void onCancel(DialogInterface dialog) {
		activity.submitLicenseKey(editText, false);
	}
}

/*
 * Button handler that passes its EditText to submitLicenseKey with true; EditTextCancelListener
 * does the same with false when the dialog is cancelled.
 */
package com.telnetec.android.board;

import android.content.DialogInterface;
import android.widget.EditText;

final class EditTextOkListener implements DialogInterface.OnClickListener {
	final EditText editText;
	final CgActivity activity;
	EditTextOkListener(CgActivity parent, EditText view) {
		activity = parent;
		editText = view;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		activity.submitLicenseKey(editText, true);
	}
}

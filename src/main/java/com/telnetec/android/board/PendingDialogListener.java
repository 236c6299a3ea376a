/*
 * Button handler that opens dialog 8 only when the activity's settings field, which
 * ActivityHandler fills from arg2, is nonzero.
 */
package com.telnetec.android.board;

import android.content.DialogInterface;

final class PendingDialogListener implements DialogInterface.OnClickListener {
	final CgActivity activity;
	
	PendingDialogListener(CgActivity parent) {
		activity = parent;
	}
				
	public final void onClick(DialogInterface dialog, int which) {
		if (activity.settings != 0) {
			activity.showDialog(8);
		}
	}
}

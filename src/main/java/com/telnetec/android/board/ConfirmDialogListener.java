/*
 * Click handler for dialog 7 that removes the dialog on any button, then opens dialog 8 only when
 * it was built with showNext true.
 */
package com.telnetec.android.board;

import android.content.DialogInterface;

final class ConfirmDialogListener implements DialogInterface.OnClickListener {
	final boolean showNextDialog;
	final CgActivity activity;
	ConfirmDialogListener(CgActivity parent, boolean showNext) {
		activity = parent;
		showNextDialog = showNext;
	}
				
	public final void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(7);
		if (showNextDialog) { 
			activity.showDialog(8);
		}
	}
}

/*
 * Turns handler messages into activity UI: what 0 opens dialog arg1 and stores arg2 in settings,
 * what 2 updates the nav panel, and any other value shows the shared toast.
 */
package com.telnetec.android.board;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class ActivityHandler extends Handler {
	final CgActivity activity;
	
	ActivityHandler(CgActivity parent) {
		activity= parent;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 0) { //dialog
			activity.settings=msg.arg2;
			activity.showDialog(msg.arg1);
			return;
		}
		if (msg.what == 2) {
            activity.updateNavPanel(msg.arg1);
            return;
        }
		// Toast text comes from obj when it is set, otherwise from arg1 as a string resource id; a
		// nonzero arg2 makes the toast long.
		if (msg.obj != null)
			activity.toast.setText((String)msg.obj);
		else activity.toast.setText(msg.arg1);
		activity.toast.setDuration(msg.arg2 == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
		activity.toast.show();
	}
}

/*
 * Builds a newline-separated string from the PGN header fields, sends it to the game with
 * sendString(3) and removes the current dialog. For dialog 16 it also issues command 16.
 */
package com.telnetec.android.board;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.telnetec.android.chess.R;

final class PgnHeaderSaveListener implements DialogInterface.OnClickListener {
	final View view;
	final CgActivity activity;
	PgnHeaderSaveListener(CgActivity parent, View lyt) {
		view = lyt;
		activity = parent;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		StringBuilder buf = new StringBuilder();
		int ii = 0;
		int id = activity.pgnFieldIds[ii];
		// pgnFieldIds must end with a 0 entry, because the loop stops only there.
		while (id != 0) {
			buf.append(((EditText) view.findViewById(id)).getText()).append('\n');
			id = activity.pgnFieldIds[++ii];
		}
		// The result spinner position is sent as one character offset from space, so position 1
		// becomes '!'. A newline and a '\0' terminator follow.
		buf.append((char)(' '+((Spinner) view.findViewById(R.id.pgn_rslt)).getSelectedItemPosition()));
		buf.append('\n').append('\0');
		
		activity.game.sendString(3, buf.toString());
		activity.removeDialog(activity.dialogId);
		if (activity.dialogId == 16) {
			activity.game.onCommand(activity.dialogId, 0);
		}
	}
}

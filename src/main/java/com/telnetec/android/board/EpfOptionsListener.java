/*
 * Packs the options dialog fields into one int, sends it to the game as command 3 and removes
 * dialog 3.
 */
package com.telnetec.android.board;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.telnetec.android.chess.R;

final class EpfOptionsListener implements DialogInterface.OnClickListener {
	final View view;
	final CgActivity activity;
	EpfOptionsListener(CgActivity parent, View lyt) {
		view = lyt;
		activity = parent;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		int data = 0;
		try {
			// The move number goes into bit 16 and up; empty or non-numeric text leaves it 0.
			data = Integer.parseInt(((EditText) view.findViewById(R.id.moven_edit)).getText().toString()) << 16;
		} catch (NumberFormatException e) {}
		
		// The spinner position and the box bits returned by syncCheckBoxes are OR'd in. For
		// example, move 12 with position 2 gives 0xC0002 plus the box bits.
		data |= ((Spinner) view.findViewById(R.id.spinEpf)).getSelectedItemPosition() |    
		activity.syncCheckBoxes(0, view, activity.optionBoxIds, 0);		
		
		activity.game.onCommand(3, data);
		activity.removeDialog(3);
	}
}

/*
 * Reads the new-game dialog, turns the check boxes into option toggles, packs level and player
 * count into command 4 and removes dialog 4.
 */
package com.telnetec.android.board;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import com.telnetec.android.chess.R;

final class LevelPlayersListener implements DialogInterface.OnClickListener {
	final View view;
	final CgActivity activity;
	LevelPlayersListener(CgActivity parent, View lyt) {
		view = lyt;
		activity = parent;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		int 
		flags = activity.syncCheckBoxes(0, view, activity.newGameBoxIds, 0);
		// toggle the options whose state differs from the check boxes
		flags = activity.game.optionFlags ^ (flags ^ 0x0160);
		activity.game.toggleOption(flags & 0xc20);
				
		// Level goes in bit 24 and up and players from bit 16. newGame adds 1, so level 3 with
		// players 1 gives 0x03010001.
		int data = 
			(((Spinner) view.findViewById(R.id.spin_lev)).getSelectedItemPosition() << 24) |	//level
			(((Spinner) view.findViewById(R.id.spin_plyrs)).getSelectedItemPosition() << 16);	//num of players
		
		activity.game.onCommand(4, activity.newGame ? data + 1 : data);
		activity.removeDialog(4);
	}
}

/*
 * List click handler that switches the game to the chosen file by absolute path, opens dialog 17
 * when switchFile returns true, and removes dialog 20 in every case.
 */
package com.telnetec.android.board;

import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;

final class FileSelectListener implements DialogInterface.OnClickListener {
	final CgActivity activity;
	final ArrayList files;
	FileSelectListener(CgActivity parent, ArrayList fileList) {
		activity = parent;
		files = fileList;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		if(activity.game.switchFile(((File)files.get(which)).getAbsolutePath())) {
			activity.showDialog(17);
		}
		activity.removeDialog(20);
	}
}

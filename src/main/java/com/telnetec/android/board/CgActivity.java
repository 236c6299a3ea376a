/*
 * Runs the board screen: onCreate takes the render thread from the board view and gives it a
 * handler. From then on, menu choices, button taps and dialog answers become calls on that thread,
 * mostly setPendingCommand or onCommand. onCreateDialog builds dialogs by number, and
 * onPrepareDialog stores each shown number in dialogId, which the shared dialog listener switches
 * on. Several dialog builders read the packed settings field to preset spinners, text and check
 * boxes. Check boxes are tied to option bits through zero-terminated tables of id and mask pairs.
 */
package com.telnetec.android.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telnetec.android.chess.R;

import java.io.File;
import java.util.ArrayList;

public class CgActivity extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Header text fields, filled in this order from newline-separated engine text; the trailing 0
	 * ends the scan in the details dialog.
	 */
	final int pgnFieldIds[] = {R.id.pgn_evnt, R.id.pgn_site, R.id.pgn_date, R.id.pgn_rnd, R.id.pgn_wht, R.id.pgn_blk, 0};
	/**
	 * Pairs of check box id and option bit, ended by 0; syncCheckBoxes steps two entries at a
	 * time, so the pairing must stay intact.
	 */
	final int optionBoxIds[] = {R.id.cbox1, 32, R.id.cbox2, 16, R.id.cbox3, 128, R.id.cbox4, 64, 0};
	final int newGameBoxIds[] = {R.id.cb_pbrain, 2048, R.id.cb_tut, 1024, R.id.cb_snds, 32, 0};
	/**
	 * Each mask here is also passed to game.toggleOption when its box is tapped, so a box id and
	 * its bit must stay adjacent.
	 */
	private final int displayBoxIds[] = {R.id.cb_bbig, 4, R.id.cb_fullsc, 4096, R.id.cb_bturn, 16, R.id.cb_showleg, 64, 
			R.id.cb_showlastm, 256, R.id.cb_sounds, 32, 0};
	/**
	 * Order matters: updateNavPanel enables buttons by index, so the first two, the middle one and
	 * the last two follow different rules.
	 */
	private final int navButtonIds[] = {R.id.bb_but, R.id.b_but, R.id.x_but, R.id.f_but, R.id.ff_but};

	private CgView view;

	Toast toast;
	CgThread game;
	int dialogId, settings;
	boolean newGame;

	/**
	 * Mode 0 reads the boxes and returns the OR of the masks of checked ones, e.g. cbox1 and cbox3
	 * checked in optionBoxIds gives 32|128 = 160. Mode 1 checks each box whose mask is set in
	 * value and returns 0; mode 2 does the same and also routes taps to onClick(View).
	 */
	final int syncCheckBoxes (int mode, View view, int idA[], int value) {
		int result = 0;
		for (int n = 0; idA[n] != 0; n++, n++) {
			CheckBox box = (CheckBox) view.findViewById(idA[n]);
			if (mode == 0)
				result |= box.isChecked() ? idA[n+1] : 0;
			else {
				box.setChecked((idA[n+1] & value) != 0);
				if (mode == 2)
					box.setOnClickListener(this);
			}
		}
		return result;
	}

	/**
	 * Walks dir recursively, appending every .pgn file (any letter case) to fileList. It returns
	 * the list index of the file whose path equals game.pgnPath, or the incoming position when
	 * none matches, for preselecting it.
	 */
	private int collectPgnFiles (ArrayList fileList, File dir, int position) {
		File list[] = dir.listFiles();
		// An unlistable directory gives a null array and the loop throws; the exception is
		// swallowed, so that subtree adds nothing while files already collected stay in the list.
		try{for (File child : list) {
			if (child.isDirectory())
				position = collectPgnFiles(fileList, child, position);
			else {
				String s = child.getName().toLowerCase();
				if (s.endsWith(".pgn")) {
					if (child.getAbsolutePath().equalsIgnoreCase(game.pgnPath))
						position = fileList.size();
					fileList.add(child);
				}
			}
		}}catch (Exception e) {}
		return position;
	}

	/**
	 * Status 0 only refreshes the panel if it is already showing, a negative status hides it, and
	 * a positive one always shows it. The button row is inflated once, the first time no back
	 * button is found, so listeners are attached only then.
	 */
	final void updateNavPanel (int status) {
		LinearLayout ll = (LinearLayout) findViewById(android.R.attr.theme);
		if (status == 0 && ll.getVisibility() != View.VISIBLE);
		else if (status < 0)
			ll.setVisibility(View.GONE);
		else {
			boolean build = ll.findViewById(R.id.bb_but) == null;
			if (build)
				ll.addView(LayoutInflater.from(this).inflate(R.layout.dlg_back_forw, null));
			ll.setGravity(game.attached ? (Gravity.CENTER_VERTICAL | Gravity.RIGHT) : (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
			((LinearLayout)findViewById(R.id.but_ll)).setOrientation(game.attached ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			for (int n = 0; n < navButtonIds.length; n++) {
				Button b = (Button) ll.findViewById(navButtonIds[n]);
				if (build)
					b.setOnClickListener(this);
				// With five buttons, the last three start enabled and the first two need flag
				// 0x200; the last two are then turned off unless flag 0x100 is set. The middle
				// button, which hides the panel, is always enabled. Example: flags 0x200 alone
				// enable the first three and disable the last two.
				boolean enabled = (n >= navButtonIds.length - 3) || ((game.flags & 0x200) != 0);
				if ((n > navButtonIds.length - 3) && (game.flags & 0x100) == 0)
					enabled = false;
				b.setEnabled(enabled);
			}
			ll.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the spinner from a string-array resource and preselects an index. Only when listen is
	 * true does each later change reach onItemSelected.
	 */
	private void setupSpinner (View dlgv, int spinid, int resid, int selection, boolean listen) {
    	Spinner s = (Spinner) dlgv.findViewById(spinid);
        ArrayAdapter adapter = ArrayAdapter.createFromResource(this, resid, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        s.setSelection(selection);
        if (listen)
        	s.setOnItemSelectedListener(this);
	}

	// checks the entered licence key; an unparsable entry counts as 99999
	void submitLicenseKey (TextView tv, boolean force) {
		int key = 99999;
		try {
			key = Integer.parseInt(tv.getText().toString());
		} catch (NumberFormatException e) {}
		removeDialog(8);
		settings = key - game.lookupKey;
		if (force || settings != 0) {
			CgThread thread = game;
			boolean invalid;
			// the key is only verified for the pro registration type
			if ((thread.flags & 0x3000) == 8192) {
				thread.lookupKey = key;
				// A non-zero reply from the engine marks the key as not valid and opens dialog 9
				// instead of the success toast.
				invalid = thread.engine.ifaceCommandData(11, key) != 0;
			} else
				invalid = false;
			if (invalid)
				showDialog(9);
			else
				Toast.makeText(getApplicationContext(), R.string.lkey_ok, Toast.LENGTH_LONG).show();
		}
	}

	// dialog listeners

	public void onCancel (DialogInterface di) {
		// A cancel is handled like a press of the neutral button, which in dialogs 10 and 11 is
		// the cancel button.
		onClick(di, DialogInterface.BUTTON_NEUTRAL);
	}

	public void onClick (DialogInterface di, int which) {
		// dialogId is the number last stored by onPrepareDialog, so this handler acts for
		// whichever dialog is showing.
		switch (dialogId) {
		case 4:
		case 6:
		case 7:
		case 8:
		case 15:
		case 18:
			removeDialog(dialogId);
			break;
		case 3:
		case 10:
		case 11:
		case 19:
			// No break: these dialogs are discarded first and then fall through, so their answer
			// still reaches game.onCommand like the cases below.
			removeDialog(dialogId);
		case 1:
		case 2:
		case 5:
		case 21:
		case 22:
		case 23:
			game.onCommand(dialogId, which);
			break;
		case 16:
		case 20:
			// These dialogs return to the database dialog 17 when closed.
			removeDialog(dialogId);
			showDialog(17);
			break;
		}
	}

	// event handlers

	public void onClick (View v) {
		int id = v.getId();
		switch (id) {
		case R.id.bb_but: game.setPendingCommand(8); break;
		case R.id.b_but: game.setPendingCommand(5); break;
		case R.id.x_but: updateNavPanel(-2); break;
		case R.id.f_but: game.setPendingCommand(6); break;
		case R.id.ff_but: game.setPendingCommand(9); break;
		// dbase dialog buttons go through main menu handler
		case R.id.but_dbSel: 
			game.setPendingCommand(20);
			// dismissDialog keeps dialog 17 built for reuse, unlike removeDialog, so
			// onPrepareDialog only refreshes its text and buttons next time.
			dismissDialog(17); break;
		case R.id.but_dbLoad: 
			game.setPendingCommand(21);
			dismissDialog(17); break;
		case R.id.but_dbLoadNx: 
			game.setPendingCommand(22);
			dismissDialog(17); break;
		case R.id.but_dbSave: 
			game.setPendingCommand(23);
			dismissDialog(17); break;
		case R.id.ok_but:
			removeDialog(dialogId);
			break;
		case R.id.but_litMrk:
		case R.id.but_litCG:
			Intent intent = new Intent(Intent.ACTION_VIEW, 
					Uri.parse(id == R.id.but_litMrk ? "market://details?id=com.example.app" : getString(R.string.lite_web)));
			try{startActivity(intent);}catch (Exception e) {}
			break;
		default:
			// Any other view id is looked up in displayBoxIds; a match toggles that option bit in
			// the thread.
			for (int n = 0; displayBoxIds[n] != 0; n++, n++)
				if (displayBoxIds[n] == id) {
					game.toggleOption(displayBoxIds[n+1]);
					if (id == R.id.cb_fullsc) {
						final WindowManager.LayoutParams attrs = getWindow().getAttributes();
						// Full screen is also flipped on the window at once by XOR of the flag, so
						// the screen changes without being recreated.
						attrs.flags ^= WindowManager.LayoutParams.FLAG_FULLSCREEN;
						getWindow().setAttributes(attrs);
					}
					break;
				}
		}
	}

	public void onConfigurationChanged (Configuration newConfig) {
		// Bit 128 is raised only while the base class handles the change and is cleared right
		// after.
		game.setFlag(true, 128);
        super.onConfigurationChanged(newConfig);
		game.setFlag(false, 128);
	}

	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cg_layout);
		view = (CgView) findViewById(R.id.cg);
		game = view.getRenderThread();
        // Option bit 0x1000 is the same mask the full-screen check box toggles, so the saved
        // choice is applied at startup.
        if ((game.optionFlags & 0x1000) != 0)
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// One short toast is made here and kept in a field, so it can be reused instead of
		// building a new one each time.
		toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
        game.setHandler(new ActivityHandler(this));
	}

	protected Dialog onCreateDialog (int id) {
		Dialog d = null;
		switch (id) {
		case 1:
        	d = new AlertDialog.Builder(this).setTitle(R.string.dlg_tutor).setMessage(R.string.dlg_tutq).setPositiveButton(R.string.dlg_yes, this).
        			setNegativeButton(R.string.dlg_no, this).setOnCancelListener(this).create();
			break;
		case 2:
        	d = new AlertDialog.Builder(this).setTitle(R.string.promote).setItems(R.array.promTyp, this).setOnCancelListener(this).create();
			break;
		case 4:
			{
	    	// Bit 0 of settings picks between the new-game and preferences title; the level comes
	    	// from bits 24 and up, the player mode from bits 16 and 17.
	    	newGame = (settings & 1) == 1;
	    	View dlgv = LayoutInflater.from(this).inflate(R.layout.dlg_newg, null);

        	setupSpinner(dlgv, R.id.spin_lev, R.array.levels, settings >> 24, false);
        	setupSpinner(dlgv, R.id.spin_plyrs, R.array.players, (settings >> 16) & 3, false);
        	
        	// XOR with 0x160 inverts bits 32, 64 and 256 before syncing; of this table only the
        	// sound box uses one of them, so it shows checked when bit 32 is clear.
        	syncCheckBoxes(1, dlgv, newGameBoxIds, game.optionFlags ^ 0x160);

        	d = new AlertDialog.Builder(this).setTitle(newGame ? R.string.menu_newg : R.string.menu_prefs).setView(dlgv).setPositiveButton(R.string.dlg_ok, 
        		new LevelPlayersListener(this, dlgv)).setNegativeButton(R.string.dlg_cancel, this).setOnCancelListener(this).create();
			}
			break;
		case 5:
        	d = new AlertDialog.Builder(this).setTitle(R.string.menu_newg).setMessage(R.string.dlg_playW).setPositiveButton(R.string.dlg_yes, this).
        			setNegativeButton(R.string.dlg_no, this).setOnCancelListener(this).create();
			break;
		case 8:
			{
				View dlgv = LayoutInflater.from(this).inflate(R.layout.dlg_getlkey, null);
				EditText et = (EditText) dlgv.findViewById(R.id.lic_key);
				// The field is prefilled with the current key, so pressing OK without editing
				// leaves the difference at zero.
				et.setText(Integer.toString(game.lookupKey));
				TextView tv = (TextView) dlgv.findViewById(R.id.dev_id);
				tv.setText(String.format(getString(R.string.devId), game.getDeviceId2()));
				d = new AlertDialog.Builder(this).setTitle(R.string.unreg).setView(dlgv).setPositiveButton(R.string.dlg_ok,	
						new EditTextOkListener(this, et)).setOnCancelListener(new EditTextCancelListener(this, et)).setNegativeButton(R.string.dlg_cancel, this).create();
			}
			break;
		case 9:
        	d = new AlertDialog.Builder(this).setTitle(R.string.lkey_not_v).
        			setMessage(String.format(getString(R.string.lkey_not_v_hlp), game.getDeviceId2())).
        			setPositiveButton(R.string.dlg_ok, new PendingDialogListener(this)).create();
			break;
		case 10:
		case 11:
			{
				View dlgv = LayoutInflater.from(this).inflate(R.layout.dlg_pgn_preview, null);
				// Dialog 10 previews the clipboard text; dialog 11 shows the engine text for the
				// current database game and alone gets a delete button.
				if (id == 10)
					((TextView) dlgv.findViewById(R.id.pgnView)).setText(((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getText());
				else
					((TextView) dlgv.findViewById(R.id.pgnView)).setText(game.getEngineString(3, game.dbGameIndex));
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(dlgv).setPositiveButton(R.string.dlg_loadg, this).
						setNeutralButton(R.string.dlg_cancel, this).setOnCancelListener(this);
				if (id == 11)
					builder.setNegativeButton(R.string.dlg_delg, this);
				d = builder.create();
			}
			break;
		case 3:
			{
				View dlgv = LayoutInflater.from(this).inflate(R.layout.dlg_su_opts, null);
				EditText edit = (EditText) dlgv.findViewById(R.id.moven_edit);
				// The move number sits in bits 16 and up, the file choice in the low four bits,
				// and the check boxes read their own bits from the same value.
				edit.setText(Integer.toString(settings >> 16));

				setupSpinner(dlgv, R.id.spinEpf, R.array.epFiles, settings & 15, false);

				syncCheckBoxes(1, dlgv, optionBoxIds, settings);
				
	        	d = new AlertDialog.Builder(this).setTitle(R.string.menu_setup).setView(dlgv).setPositiveButton(R.string.dlg_ok, 
		        		new EpfOptionsListener(this, dlgv)).setOnCancelListener(this).create();
			}
			break;
		case 12:
        	d = new AlertDialog.Builder(this).setTitle(game.getInfoText(0)).setMessage(R.string.to_inst_lev).setPositiveButton(R.string.dlg_ok, null).create();
			break;
			
		case 13:
        	d = new AlertDialog.Builder(this).setTitle(R.string.menu_backfor).setMessage(R.string.backfor_hlp).setPositiveButton(R.string.dlg_ok, null).create();
			break;

		case 6:
			{
		        // A plain dialog with its own layout, not an alert, so its spinners and boxes take
		        // effect as they change rather than on OK.
		        Dialog owner = new Dialog(this, R.style.dlgNoDim);
		        View ldv = LayoutInflater.from(this).inflate(R.layout.dlg_disp_opts_base, null);
		        owner.setContentView(ldv);
				ldv.findViewById(R.id.ok_but).setOnClickListener(this);
		        owner.setOnCancelListener(this);
		        View dlgv = LayoutInflater.from(this).inflate(R.layout.dlg_disp_opts, null);
				((FrameLayout) ldv.findViewById(android.R.attr.label)).addView(dlgv);

				// Spinners are built with listen set, so each change goes straight to
				// game.onSpinChanged through onItemSelected.
				setupSpinner(dlgv, R.id.spin_bcol, R.array.colors, settings >> 24, true);
				setupSpinner(dlgv, R.id.spin_pset, R.array.pSet, (settings >> 16) & 7, true);
				setupSpinner(dlgv, R.id.spin_bstyle, R.array.bstyle, (settings >> 8) & 3, true);
				setupSpinner(dlgv, R.id.spin_backg, R.array.backg, settings & 3, true);
	        	setupSpinner(dlgv, R.id.spin_atype, R.array.analTyp, game.optionFlags & 3, true);

				// Mode 2 wires the boxes to onClick(View); the 0x160 XOR makes the last-move,
				// legal-move and sound boxes show checked when their bits are clear. Example:
				// optionFlags 0 shows those three checked.
				syncCheckBoxes(2, dlgv, displayBoxIds, game.optionFlags ^ 0x160);
				
				d = owner;

			}
			break;
		case 14:
			{
				View dlgv = LayoutInflater.from(this).inflate(R.layout.dlg_lite, null);
				dlgv.findViewById(R.id.but_litMrk).setOnClickListener(this);
				dlgv.findViewById(R.id.but_litCG).setOnClickListener(this);
	        	d = new AlertDialog.Builder(this).setTitle(R.string.app_name_lite).setView(dlgv).setNegativeButton(R.string.dlg_cancel, null).create();
			}
			break;
		case 7:
			{
				String ver = "?";
				try {ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;} catch (PackageManager.NameNotFoundException nnfe) {}
				String body = " 2010 Acme Games\nwww.acmegames.example";
				int rid = R.string.app_name_full;
				String pro = "";
				boolean nkey = false;
				// registration type is kept in bits 12-13 of the flags
				switch (game.flags & 0x3000) {
				case 0:
					rid = R.string.app_name_lite;
					break;
				case 4096:
					rid = R.string.app_name_full;
					break;
				case 8192:
					rid = R.string.app_name_pro;
					// Only this type reads bit 0x4000; when set, the unregistered text is shown
					// and the OK listener gets nkey true.
					nkey = (game.flags & 0x4000) != 0;
					int rerid = nkey ? R.string.unreg : R.string.reg;
					pro = getString(rerid);
					break;
				default:
					rid = R.string.app_name_full;
					break;
				}
	        	d = new AlertDialog.Builder(this).setTitle(rid).setMessage(String.format(getString(R.string.aboutText), ver, pro, body)).
	        		setPositiveButton(R.string.dlg_ok, new ConfirmDialogListener(this, nkey)).setOnCancelListener(this).create();
			}
			break;
		case 20:
			{
    			File dir = Environment.getExternalStorageDirectory();
    			if (dir == null) {
            		Toast.makeText(getApplicationContext(), R.string.db_err, Toast.LENGTH_LONG).show();
            		// Returning null makes no dialog; the toast alone tells the user why.
            		return null;
    			}
    			final ArrayList<File> dbs = new ArrayList<File>();
    			// The preselected row is the file matching game.pgnPath, or row 0 if none matches.
    			int pos = collectPgnFiles(dbs, dir, 0);
    			if (dbs.size() == 0) {
            		Toast.makeText(getApplicationContext(), R.string.db_noFiles, Toast.LENGTH_LONG).show();
            		return null;
    			}
        		d = new AlertDialog.Builder(this).setTitle(R.string.db_selDb).
        				setSingleChoiceItems(new FileListAdapter(this, this, dbs), pos, new FileSelectListener(this, dbs)).
        					setNegativeButton(R.string.dlg_cancel, this).setOnCancelListener(this).create();
			}
			break;
		case 21:
        	d = new AlertDialog.Builder(this).setTitle(R.string.db_err).setMessage(R.string.db_delq).setPositiveButton(R.string.dlg_yes, this).
        			setNegativeButton(R.string.dlg_no, this).setOnCancelListener(this).create();
			break;
		case 22:
        	d = new AlertDialog.Builder(this).setTitle(R.string.db_repgam).setMessage(R.string.db_repgamq).setPositiveButton(R.string.dlg_yes, this).
        			setNegativeButton(R.string.dlg_no, this).setOnCancelListener(this).create();
			break;
		case 23:
        	d = new AlertDialog.Builder(this).setTitle(R.string.db_deleteq).setPositiveButton(R.string.dlg_yes, this).
        			setNegativeButton(R.string.dlg_no, this).setOnCancelListener(this).create();
			break;
		case 17:
			{
				View dlgv = LayoutInflater.from(this).inflate(R.layout.dlg_dbase, null);
				dlgv.findViewById(R.id.but_dbSel).setOnClickListener(this);
				dlgv.findViewById(R.id.but_dbLoad).setOnClickListener(this);
				dlgv.findViewById(R.id.but_dbLoadNx).setOnClickListener(this);
				dlgv.findViewById(R.id.but_dbSave).setOnClickListener(this);
	        	d = new AlertDialog.Builder(this).setTitle(R.string.menu_dbase).setView(dlgv).setNegativeButton(R.string.dlg_cancel, this).setOnCancelListener(this).create();
			}
			break;
		case 19:
			{
			int dbix = game.dbGameIndex;
			// An index at or past the game count falls back to the first item.
			if (dbix >= game.dbGameCount)
				dbix = 0;
        	d = new AlertDialog.Builder(this).setTitle(game.pgnPath).setSingleChoiceItems(new MoveListAdapter(this, this), 
        			dbix, this).setOnCancelListener(this).create();
			}
			break;

		case 15:
		case 16:
			{
			View dlgv = LayoutInflater.from(this).inflate(R.layout.dlg_gdetails, null);
			String pgn = game.getEngineString(2, 0);
			int pos = 0, nr, ix = 0;
			// Each newline-ended line of the engine text fills the next header field. If a newline
			// is missing, pos becomes -1 and the result spinner is skipped. Example:
			// "E\nS\nD\nR\nW\nB\n1" fills six fields and leaves pos at '1', whose code 0x31 & 3
			// selects item 1.
			while ((nr = pgnFieldIds[ix++]) != 0) {
				int pos0 = pgn.indexOf('\n', pos);
				if (pos0 < 0) {
					pos = pos0;
					break;
				}
				((EditText) dlgv.findViewById(nr)).setText(pgn.substring(pos, pos0));
				pos = pos0 + 1;
			}
			if (pos > 0)
				setupSpinner(dlgv, R.id.pgn_rslt, R.array.pgnResult, pgn.charAt(pos) & 3, false);
			// Dialog 15 edits the current game's details; dialog 16 shows the same form titled
			// with the database path it saves to.
			String title = id == 15 ? getString(R.string.menu_details) : String.format(getString(R.string.db_saveTo), game.pgnPath);
			d = new AlertDialog.Builder(this).setTitle(title).setView(dlgv).setPositiveButton(R.string.dlg_ok, new PgnHeaderSaveListener(this, dlgv)).
					setNegativeButton(R.string.dlg_cancel, this).setOnCancelListener(this).create();
			}
			break;
		}
		return d;
	}

	public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
		// The spinner's view id tells the thread which setting changed.
		game.onSpinChanged(parent.getId(), position);
	}

	public void onNothingSelected (AdapterView<?> arg0) {}

	/**
	 * Only about, back/forward help and the help page are handled here; every other item id is
	 * passed on as a command number to the thread.
	 */
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
		case 13:
			showDialog(7);
			break;
		case 4:
			showDialog(13);
			break;
		case 14:
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url)));
			startActivity(intent);
			break;
		default:
			game.setPendingCommand(item.getItemId());
			break;
		}
		return true;
	}

	protected void onPause () {
		super.onPause();
		game.setFlag(true, 4);
		// Flag 4 marks the pause before the thread saves its state; onResume clears it again.
		game.saveOrLoadState(true);
	}

	protected void onPrepareDialog (int id, Dialog d) {
		// Any dialog hides the navigation panel first.
		updateNavPanel(-2);
		dialogId = id;
		if (id == 17) {
			((TextView) d.findViewById(R.id.db_detail)).setText(String.format(getString(R.string.db_detail), 
					game.pgnPath, game.dbGameCount, game.dbFileSize));
			// Loading is offered only when the database holds games; load-next is enabled from
			// game.advanceGame(false).
			d.findViewById(R.id.but_dbLoad).setEnabled(game.dbGameCount > 0);
			d.findViewById(R.id.but_dbLoadNx).setEnabled(game.advanceGame(false));
		}
	}

	public boolean onPrepareOptionsMenu (Menu menu) {
		updateNavPanel(-2);
		// Flag 4 selects the board-setup menu. Items 31 and 1 act as markers: the menu is rebuilt
		// only when the marker of the wanted set is absent, that is after a switch.
		if ((game.flags & 4) != 0) {
			if (menu.findItem(31) == null) {
				menu.clear();
				menu.add(Menu.NONE, 31, Menu.NONE, R.string.dlg_ok);
				menu.add(Menu.NONE, 32, Menu.NONE, R.string.dlg_cancel);
				menu.add(Menu.NONE, 33, Menu.NONE, R.string.msu_wtm);
				menu.add(Menu.NONE, 34, Menu.NONE, R.string.msu_clrb);
				menu.add(Menu.NONE, 35, Menu.NONE, R.string.msu_newb);
				menu.add(Menu.NONE, 16, Menu.NONE, R.string.menu_bturn);
			}
			// Item 33 shows a checked icon while flag bit 1 is clear.
			menu.findItem(33).setIcon((game.flags & 1) == 0 ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
		}
		else {
			if (menu.findItem(1) == null) {
				menu.clear();
				menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_hint);
				menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_swapsides);
				menu.add(Menu.NONE, 3, Menu.NONE, R.string.menu_display);
				menu.add(Menu.NONE, 7, Menu.NONE, R.string.menu_nextb);
				menu.add(Menu.NONE, 10, Menu.NONE, R.string.menu_newg);
				menu.add(Menu.NONE, 4, Menu.NONE, R.string.menu_backfor);
				menu.add(Menu.NONE, 11, Menu.NONE, R.string.menu_prefs);
				menu.add(Menu.NONE, 12, Menu.NONE, R.string.menu_setup);
				menu.add(Menu.NONE, 19, Menu.NONE, R.string.menu_dbase);
				SubMenu sm = menu.addSubMenu(Menu.NONE, Menu.NONE, Menu.NONE, R.string.menu_clipb);
				sm.add(Menu.NONE, 17, Menu.NONE, R.string.menu_copy);
				sm.add(Menu.NONE, 18, Menu.NONE, R.string.menu_paste);
				menu.add(Menu.NONE, 24, Menu.NONE, R.string.menu_details);
				menu.add(Menu.NONE, 13, Menu.NONE, R.string.menu_about);
				menu.add(Menu.NONE, 14, Menu.NONE, R.string.menu_help);
			}
			// The next-board item is shown only while flag 0x400 is set.
			menu.findItem(7).setVisible((game.flags & 0x400) != 0);
		}
        return super.onPrepareOptionsMenu(menu);
	}

	protected void onResume () {
		super.onResume();
		game.setFlag(false, 4);
	}

	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}

/*
 * Tests of the new game and preferences dialogs, which share id 4, the display options dialog 6,
 * and the set-up dialog 3 with its ok and cancel menu items.
 */
package com.telnetec.android.board;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.telnetec.android.chess.R;

import org.junit.Test;

import java.util.Arrays;

public class SettingsTest extends AppTest {
	CharSequence title(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getTitle();
	}

	boolean checked(Dialog dialog, int id) {
		return ((CheckBox) dialog.findViewById(id)).isChecked();
	}

	void select(Dialog dialog, int id, int position) {
		Spinner spinner = (Spinner) dialog.findViewById(id);
		spinner.setSelection(position);
		// a laid out spinner reports the change to its listener
		if (spinner.getOnItemSelectedListener() != null)
			spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
	}

	@Test
	public void newGameStartsWithTheChosenLevelPlayersAndBoxes() {
		start();
		drag("e2", "e4");
		menu(10);
		Dialog newGame = dialog(4);
		assertEquals("New game", title(newGame));
		// New games start with sounds on and the permanent brain off.
		assertTrue(checked(newGame, R.id.cb_snds) && !checked(newGame, R.id.cb_pbrain));
		select(newGame, R.id.spin_lev, 2);
		((CheckBox) newGame.findViewById(R.id.cb_pbrain)).setChecked(true);
		((CheckBox) newGame.findViewById(R.id.cb_snds)).setChecked(false);
		click(newGame, BUTTON_POSITIVE);
		click(dialog(5), BUTTON_NEGATIVE);
		// After the negative answer on dialog 5 the computer opens with a2a3.
		assertTrue(pgn(), pgn().endsWith("\n1. a2a3 *\n"));
		// The brain box on and the sounds box off give 0x820; the level is kept apart, position 2
		// being "Level 3".
		assertEquals(0x820, game.optionFlags);
		assertEquals("Level 3", game.getInfoText(0));
		menu(10);
		newGame = dialog(4);
		// Reopening shows the stored choices, with the tutor still off.
		assertTrue(checked(newGame, R.id.cb_pbrain) && !checked(newGame, R.id.cb_snds) && !checked(newGame, R.id.cb_tut));
		assertEquals(2, ((Spinner) newGame.findViewById(R.id.spin_lev)).getSelectedItemPosition());
	}

	@Test
	public void preferencesStoreAnotherLevelAndCancelChangesNothing() {
		start();
		menu(11);
		Dialog prefs = dialog(4);
		assertEquals("Preferences", title(prefs));
		select(prefs, R.id.spin_lev, 4);
		click(prefs, BUTTON_POSITIVE);
		// Position 4 is "Level 5", shown as the title of dialog 12.
		assertEquals("Level 5", title(dialog(12)));
		menu(11);
		prefs = dialog(4);
		select(prefs, R.id.spin_lev, 1);
		click(prefs, BUTTON_NEGATIVE);
		assertFalse(prefs.isShowing());
		assertEquals("Level 5", game.getInfoText(0));
		// Cancelling keeps level 5, and the preferences set no option bit.
		assertEquals(0, game.optionFlags);
	}

	@Test
	public void displayOptionsReachTheEngineAtOnceAndShowWhenReopened() {
		start();
		menu(3);
		Dialog display = dialog(6);
		for (int id : new int[] {R.id.spin_bcol, R.id.spin_pset, R.id.spin_bstyle, R.id.spin_backg}) {
			int before[] = game.engine.ifaceGetDisplayInfo(1, 0);
			select(display, id, 1);
			// Each display spinner reaches the engine through CgThread.onSpinChanged and changes
			// the pixels at once.
			assertFalse(Arrays.equals(before, game.engine.ifaceGetDisplayInfo(1, 0)));
		}
		select(display, R.id.spin_atype, 2);
		display.findViewById(R.id.cb_bturn).performClick();
		display.findViewById(R.id.cb_fullsc).performClick();
		// 0x1000 from full screen plus 0x10 from board turn plus 2, which onSpinChanged puts in
		// the low two bits for atype position 2, gives 0x1012.
		assertEquals(0x1012, game.optionFlags);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		display.findViewById(R.id.ok_but).performClick();
		assertFalse(display.isShowing());
		menu(3);
		display = dialog(6);
		assertEquals(1, ((Spinner) display.findViewById(R.id.spin_bstyle)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) display.findViewById(R.id.spin_atype)).getSelectedItemPosition());
		// The reopened dialog shows the stored style, type and boxes, with sounds still on.
		assertTrue(checked(display, R.id.cb_bturn) && checked(display, R.id.cb_sounds) && !checked(display, R.id.cb_bbig));
	}

	@Test
	public void setUpPlacesPiecesAndItsOkOrCancelEndsIt() {
		start();
		drag("e2", "e4");
		menu(12);
		Dialog setup = dialog(3);
		// The move number starts at "1"; "x" cannot be read and later shows as "0".
		assertEquals("1", ((EditText) setup.findViewById(R.id.moven_edit)).getText().toString());
		((EditText) setup.findViewById(R.id.moven_edit)).setText("x");
		((CheckBox) setup.findViewById(R.id.cbox4)).setChecked(false);
		click(setup, BUTTON_POSITIVE);
		idleUntil(() -> (game.flags & 4) != 0);
		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onPrepareOptionsMenu(menu);
		// In set-up mode the options menu has 6 items.
		assertEquals(6, menu.size());
		tap("e3");
		// Two taps on e3 leave a white knight there, as the FEN's third rank 4N3 shows.
		tap("e3");
		menu(33);
		idleUntil(() -> (game.flags & 1) != 0);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(16, menu.findItem(16).getItemId());
		menu(31);
		idleUntil(() -> (game.flags & 4) == 0);
		// Black to move, castling KQk without q and move counters 0 follow the cleared box and the
		// unreadable move number.
		String fen = "[FEN \"rnbqkbnr/1ppppppp/p7/8/4P3/4N3/PPPP1PPP/RNBQKBNR b KQk - 0 0\"]";
		assertTrue(pgn(), pgn().contains(fen));
		menu(12);
		setup = dialog(3);
		assertEquals("0", ((EditText) setup.findViewById(R.id.moven_edit)).getText().toString());
		// Reopening keeps cbox3 checked and cbox4 cleared.
		assertTrue(checked(setup, R.id.cbox3) && !checked(setup, R.id.cbox4));
		select(setup, R.id.spinEpf, 1);
		click(setup, BUTTON_POSITIVE);
		idleUntil(() -> (game.flags & 4) != 0);
		menu(32);
		idleUntil(() -> (game.flags & 4) == 0);
		// Ending with menu 32 after choosing board 1 leaves the earlier position unchanged.
		assertTrue(pgn(), pgn().contains(fen));
	}
}

/*
 * Tests of play on the board through drags, taps and keys: the computer's answers, promotion, the
 * tutor, hint and side swap, the nav panel, turning the board and long presses, and stepping
 * through built-in set-up boards.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.telnetec.android.chess.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class PlayTest extends AppTest {
	@Test
	public void aDragOrATapThenATapMovesAndTheComputerAnswers() {
		start();
		// Pixels taken before the moves show that the board is redrawn.
		int before[] = game.engine.ifaceGetDisplayInfo(1, 0);
		drag("e2", "e4");
		tap("d2");
		tap("d4");
		// Both the drag and the two taps make moves, and the computer answers each one.
		assertTrue(pgn(), pgn().contains("1. e2e4 a7a6 2. d2d4 a6a5 *"));
		assertEquals(0x200, game.flags & 0x301);
		assertFalse(Arrays.equals(before, game.engine.ifaceGetDisplayInfo(1, 0)));
	}

	@Test
	public void aPawnOnTheLastRankBecomesTheChosenPieceOrAQueen() {
		start();
		drag("a2", "a7");
		drag("a7", "b8");
		// Item 1 gives a rook, a7b8r; cancelling the second promotion dialog gives a queen, h7g8q.
		shadowOf((AlertDialog) dialog(2)).clickOnItem(1);
		drag("h2", "h7");
		drag("h7", "g8");
		dialog(2).cancel();
		idle();
		assertTrue(pgn(), pgn().contains("2. a7b8r b6b5 3. h2h7 b5b4 4. h7g8q"));
	}

	@Test
	public void theTutorAsksToTakeBackAPieceLeftWhereAPawnAttacks() {
		start();
		menu(10);
		Dialog newGame = dialog(4);
		((CheckBox) newGame.findViewById(R.id.cb_tut)).setChecked(true);
		click(newGame, BUTTON_POSITIVE);
		click(dialog(5), BUTTON_POSITIVE);
		drag("e2", "e6");
		// With the tutor on, a positive answer takes the move back and leaves an empty game; a
		// negative one keeps it and the computer replies.
		click(dialog(1), BUTTON_POSITIVE);
		assertTrue(pgn(), pgn().endsWith("\n\n*\n"));
		drag("e2", "e6");
		click(dialog(1), BUTTON_NEGATIVE);
		assertTrue(pgn(), pgn().contains("1. e2e6 a7a6 *"));
	}

	@Test
	public void hintShowsTheEnginesMoveAndSwapSidesLetsTheComputerMove() {
		start();
		menu(1);
		idleUntil(() -> "Hint: a2a3".equals(ShadowToast.getTextOfLatestToast()));
		menu(2);
		// Swapping sides lets the computer play a2a3 and sets status bit 1.
		idleUntil(() -> (game.flags & 1) != 0);
		assertTrue(pgn(), pgn().contains("1. a2a3 *"));
	}

	@Test
	public void keysAndTheNavPanelStepThroughTheMoves() {
		start();
		drag("e2", "e4");
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		LinearLayout panel = (LinearLayout) activity.findViewById(android.R.attr.theme);
		idleUntil(() -> panel.getVisibility() == View.VISIBLE);
		assertEquals(0x300, game.flags & 0x300);
		for (int id : new int[] {R.id.bb_but, R.id.b_but, R.id.x_but, R.id.f_but, R.id.ff_but})
			assertTrue(panel.findViewById(id).isEnabled());
		// The ff button goes to the end, disabling forward and ff; bb goes to the start, disabling
		// back and bb.
		panel.findViewById(R.id.ff_but).performClick();
		idleUntil(() -> !panel.findViewById(R.id.f_but).isEnabled());
		assertTrue(panel.findViewById(R.id.b_but).isEnabled() && !panel.findViewById(R.id.ff_but).isEnabled());
		panel.findViewById(R.id.bb_but).performClick();
		idleUntil(() -> !panel.findViewById(R.id.b_but).isEnabled());
		assertTrue(panel.findViewById(R.id.f_but).isEnabled() && !panel.findViewById(R.id.bb_but).isEnabled());
		// One step forward with the right key enables bb again.
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		idleUntil(() -> panel.findViewById(R.id.bb_but).isEnabled());
		assertTrue(pgn().contains("1. e2e4 a7a6"));
		panel.findViewById(R.id.x_but).performClick();
		// The x button hides the panel at once, without waiting for the render thread.
		assertEquals(View.GONE, panel.getVisibility());
		shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 800, 480);
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
		idleUntil(() -> panel.getVisibility() == View.VISIBLE);
		// With a landscape 800x480 surface the panel reappears with its buttons in a vertical row.
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) panel.findViewById(R.id.but_ll)).getOrientation());
	}

	@Test
	public void aTapBesideTheBoardTurnsItAndALongPressOpensTheDatabase() {
		start();
		// The point 240,600 is below the 480 pixel board and is held 100 ms, from 900 to 1000, a
		// short tap that sets option bit 16.
		touch(MotionEvent.ACTION_DOWN, 240, 600, 900);
		touch(MotionEvent.ACTION_UP, 240, 600, 900);
		idleUntil(() -> (game.optionFlags & 16) != 0);
		drag("e7", "e5");
		// With the board turned, the screen squares computed for e7 and e5 are d2 and d4, so the
		// recorded move is d2d4.
		assertTrue(pgn(), pgn().contains("1. d2d4"));
		// Held from 0 to 1000 ms, the press opens the database and leaves bit 16 as it was.
		touch(MotionEvent.ACTION_DOWN, 240, 600, 0);
		touch(MotionEvent.ACTION_UP, 240, 600, 0);
		dialog(17);
		assertEquals(16, game.optionFlags & 16);
	}

	@Test
	public void nextBoardIsOfferedForTheBuiltInBoardsAndStepsThroughThem() {
		start();
		menu(12);
		Dialog setup = dialog(3);
		((Spinner) setup.findViewById(R.id.spinEpf)).setSelection(2);
		click(setup, BUTTON_POSITIVE);
		// Set-up mode is reported in status bit 4.
		idleUntil(() -> (game.flags & 4) != 0);
		menu(31);
		idleUntil(() -> (game.flags & 0x404) == 0x400);
		Menu menu = shadowOf(activity).getOptionsMenu();
		// onPrepareOptionsMenu is called by hand so item 7's visibility is refreshed before the
		// check.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(7).isVisible());
		menu(7);
		// The next board replaces the position, shown by its FEN tag.
		idleUntil(() -> pgn().contains("[FEN \"6k1/5ppp/8/8/8/8/5PPP/3R2K1 w - - 0 1\"]"));
	}
}

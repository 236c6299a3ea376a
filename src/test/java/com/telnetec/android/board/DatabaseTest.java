/*
 * Tests of the PGN database: choosing files under external storage, error toasts, the game list
 * with its preview, loading, deleting and saving games, clipboard copy and paste, and game
 * details. Helpers write files and walk the database dialog 17, the file list 20, the game list 19
 * and the preview 11.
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
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.telnetec.android.chess.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class DatabaseTest extends AppTest {
	/**
	 * Two games: Ann against Bob with result 1-0 and e7e5, and Cid against Dan unfinished; several
	 * asserts rely on these names and moves.
	 */
	static final String GAMES = "[Event \"A\"]\n[White \"Ann\"]\n[Black \"Bob\"]\n[Result \"1-0\"]\n\n1. e2e4 e7e5 1-0\n\n"
			+ "[Event \"B\"]\n[White \"Cid\"]\n[Black \"Dan\"]\n\n1. d2d4 *\n";

	File write(String name, String text) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// Parent directories are made so nested names such as a/b/deep.pgn can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The database dialog's select button, then the list of .pgn files. */
	AlertDialog select() {
		menu(19);
		dialog(17).findViewById(R.id.but_dbSel).performClick();
		return (AlertDialog) dialog(20);
	}

	int row(AlertDialog select, String name) {
		// Each row is built fresh with getView and matched on its first text line; -1 when no row
		// has the name.
		ListAdapter files = select.getListView().getAdapter();
		for (int n = 0; n < files.getCount(); n++)
			if (rowText(files.getView(n, null, null), android.R.id.text1).getText().toString().equals(name))
				return n;
		return -1;
	}

	TextView rowText(android.view.View row, int id) {
		return (TextView) row.findViewById(id);
	}

	Dialog open(File file) {
		AlertDialog select = select();
		shadowOf(select).clickOnItem(row(select, file.getName()));
		return dialog(17);
	}

	/** Picks game n of the open database in the game list and returns its preview. */
	Dialog preview(int n) {
		menu(19);
		dialog(17).findViewById(R.id.but_dbLoad).performClick();
		AlertDialog list = (AlertDialog) dialog(19);
		// Every preview call also checks the list label format "number. White - Black (result)" on
		// the second row.
		assertEquals("2. Cid - Dan (*)", rowText(list.getListView().getAdapter().getView(1, null, null), android.R.id.text1).getText());
		shadowOf(list).clickOnItem(n);
		return dialog(11);
	}

	@Test
	public void selectListsEveryPgnFileAndOpensThePickedOne() throws Exception {
		start();
		File games = write("Games.PGN", GAMES);
		write("a/b/deep.pgn", GAMES);
		write("notes.txt", GAMES);
		AlertDialog select = select();
		// Two rows: the upper-case Games.PGN and the nested deep.pgn are listed, notes.txt is not.
		assertEquals(2, select.getListView().getAdapter().getCount());
		shadowOf(select).clickOnItem(row(select, "Games.PGN"));
		Dialog dbase = dialog(17);
		// Details hold the path, a newline, the game count and the file size in bytes.
		assertEquals(games.getPath() + "\n2 games, " + games.length() + " bytes", text(dbase, R.id.db_detail));
		select = select();
		int at = row(select, "Games.PGN");
		// Reopening the list checks the open file and shows it in black, the other in gray, with
		// parent directory and size on its second line.
		assertEquals(at, select.getListView().getCheckedItemPosition());
		ListAdapter files = select.getListView().getAdapter();
		assertEquals(0xff000000, rowText(files.getView(at, null, null), android.R.id.text1).getCurrentTextColor());
		assertEquals(0xff444444, rowText(files.getView(1 - at, null, null), android.R.id.text1).getCurrentTextColor());
		assertEquals(games.getParent() + "  " + games.length() + " bytes", rowText(files.getView(at, null, null), android.R.id.text2).getText().toString());
	}

	@Test
	public void aFileThatCantBeReadOrHoldsNoGameOrNoFileIsTold() throws Exception {
		start();
		File gone = write("gone.pgn", GAMES), notes = write("notes.pgn", "no game here\n");
		AlertDialog select = select();
		// Deleted after the list is built, so the row is still there but reading it fails.
		gone.delete();
		shadowOf(select).clickOnItem(row(select, "gone.pgn"));
		idleUntil(() -> "Cannot read the database file".equals(ShadowToast.getTextOfLatestToast()));
		select = select();
		shadowOf(select).clickOnItem(row(select, "notes.pgn"));
		// A file with no games shows dialog 21 first; confirming opens it with 0 games and the
		// load button disabled.
		click(dialog(21), BUTTON_POSITIVE);
		assertEquals(notes.getPath() + "\n0 games, 0 bytes", text(dialog(17), R.id.db_detail));
		assertFalse(dialog(17).findViewById(R.id.but_dbLoad).isEnabled());
		notes.delete();
		menu(19);
		dialog(17).findViewById(R.id.but_dbSel).performClick();
		// With no .pgn file left, select shows a toast instead of the list.
		idleUntil(() -> "No .pgn files found".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theGameListPreviewsLoadsAndDeletesGames() throws Exception {
		start();
		File games = write("games.pgn", GAMES);
		open(games);
		Dialog preview = preview(1);
		assertTrue(text(preview, R.id.pgnView).startsWith("[Event \"B\"]"));
		click(preview, BUTTON_POSITIVE);
		assertTrue(pgn(), pgn().contains("[White \"Cid\"]") && pgn().endsWith("\n1. d2d4 *\n"));
		// A negative answer on the preview leads to the delete question, dialog 23, which
		// CgThread.onCommand raises for id 11.
		click(preview(0), BUTTON_NEGATIVE);
		click(dialog(23), BUTTON_POSITIVE);
		assertEquals(1, game.dbGameCount);
		// The file is rewritten without the first game.
		assertFalse(new String(Files.readAllBytes(games.toPath())).contains("Ann"));
	}

	@Test
	public void loadNextPreviewsTheNextGame() throws Exception {
		start();
		open(write("games.pgn", GAMES));
		// Loading game 0 leaves a next game, so load next is enabled; after loading game 1 it is
		// disabled.
		click(preview(0), BUTTON_POSITIVE);
		menu(19);
		Dialog dbase = dialog(17);
		assertTrue(dbase.findViewById(R.id.but_dbLoadNx).isEnabled());
		dbase.findViewById(R.id.but_dbLoadNx).performClick();
		assertTrue(text(dialog(11), R.id.pgnView).startsWith("[Event \"B\"]"));
		click(dialog(11), BUTTON_POSITIVE);
		menu(19);
		assertFalse(dialog(17).findViewById(R.id.but_dbLoadNx).isEnabled());
	}

	@Test
	public void saveAddsTheGameOrReplacesOneWithTheSameHeader() throws Exception {
		start();
		File games = write("games.pgn", GAMES);
		drag("e2", "e4");
		// Both passes save a game with game A's header, so dialog 22 asks; one answer replaces
		// game A and the other adds a copy, leaving three games, no e7e5 and the new moves twice.
		for (int answer : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE}) {
			open(games).findViewById(R.id.but_dbSave).performClick();
			Dialog save = dialog(16);
			((EditText) save.findViewById(R.id.pgn_evnt)).setText("A");
			((EditText) save.findViewById(R.id.pgn_wht)).setText("Ann");
			((EditText) save.findViewById(R.id.pgn_blk)).setText("Bob");
			click(save, BUTTON_POSITIVE);
			click(dialog(22), answer);
			idleUntil(() -> "Game saved".equals(ShadowToast.getTextOfLatestToast()));
			// Cleared so the next pass waits for a toast of its own.
			ShadowToast.reset();
		}
		assertEquals(3, game.dbGameCount);
		String text = new String(Files.readAllBytes(games.toPath()));
		// dbFileSize follows the file's length after the saves.
		assertEquals(games.length(), game.dbFileSize);
		assertFalse(text.contains("e7e5"));
		assertEquals(2, text.split("1. e2e4 a7a6").length - 1);
	}

	@Test
	public void copyPutsTheGameOnTheClipboardAndPasteLoadsAReadableOne() {
		start();
		drag("e2", "e4");
		menu(17);
		idleUntil(() -> "Game copied".equals(ShadowToast.getTextOfLatestToast()));
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard holds exactly pgn(), the engine's string 6.
		assertEquals(pgn(), clipboard.getText().toString());
		clipboard.setText("1. d2d4 d7d5 2. c2c4 *");
		menu(18);
		Dialog paste = dialog(10);
		// The paste preview shows the clipboard text; its positive answer sends it to the engine.
		assertEquals("1. d2d4 d7d5 2. c2c4 *", text(paste, R.id.pgnView));
		click(paste, BUTTON_POSITIVE);
		assertTrue(pgn(), pgn().endsWith("\n1. d2d4 d7d5 2. c2c4 *\n"));
		clipboard.setText("1. e2e4 Nf3 *");
		menu(18);
		click(dialog(10), BUTTON_POSITIVE);
		// A move the engine cannot read gives a toast and leaves the earlier game in place.
		idleUntil(() -> "Cannot read move Nf3".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(pgn(), pgn().endsWith("\n1. d2d4 d7d5 2. c2c4 *\n"));
	}

	@Test
	public void gameDetailsAreStoredAndCopied() {
		start();
		menu(24);
		Dialog details = dialog(15);
		assertEquals("Game details", shadowOf((AlertDialog) details).getTitle());
		((EditText) details.findViewById(R.id.pgn_wht)).setText("Ann");
		((EditText) details.findViewById(R.id.pgn_rnd)).setText("3");
		((Spinner) details.findViewById(R.id.pgn_rslt)).setSelection(2);
		click(details, BUTTON_POSITIVE);
		menu(24);
		details = dialog(15);
		assertEquals("Ann", text(details, R.id.pgn_wht));
		assertEquals("3", text(details, R.id.pgn_rnd));
		// A field never typed in stays empty and is copied as an empty tag.
		assertEquals("", text(details, R.id.pgn_blk));
		assertEquals(2, ((Spinner) details.findViewById(R.id.pgn_rslt)).getSelectedItemPosition());
		click(details, BUTTON_NEGATIVE);
		menu(17);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copying is done through the render thread, so the test waits for the clipboard to be
		// set.
		idleUntil(() -> clipboard.getText() != null);
		// Result position 2 appears as "0-1" in the copied header.
		assertTrue(clipboard.getText().toString().contains("[Round \"3\"]\n[White \"Ann\"]\n[Black \"\"]\n[Result \"0-1\"]"));
	}
}

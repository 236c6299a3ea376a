/*
 * Robolectric tests of the about and licence key dialogs, the help and lite links, state saved on
 * pause and restored by a new activity, and the render thread's hold bits.
 */
package com.telnetec.android.board;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telnetec.android.chess.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

public class AboutStateTest extends AppTest {
	String startedView() {
		// Each call consumes the next started activity, so calls must follow the order the links
		// are clicked.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void aboutLeadsToTheLicenceKeyWhichTheEngineRefuses() {
		// Set before start so getDeviceId2 reads "dev42" from ANDROID_ID.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "dev42");
		start();
		menu(13);
		AlertDialog about = (AlertDialog) dialog(7);
		assertEquals("Chess Pro", shadowOf(about).getTitle());
		assertTrue(shadowOf(about).getMessage().toString().startsWith("Version 1.0 unregistered\n"));
		click(about, BUTTON_POSITIVE);
		Dialog key = dialog(8);
		assertEquals("0", ((EditText) key.findViewById(R.id.lic_key)).getText().toString());
		assertEquals("Device id: dev42", ((TextView) key.findViewById(R.id.dev_id)).getText().toString());
		((EditText) key.findViewById(R.id.lic_key)).setText("12345");
		click(key, BUTTON_POSITIVE);
		AlertDialog refused = (AlertDialog) dialog(9);
		assertEquals("The licence key is not valid for device id dev42.", shadowOf(refused).getMessage().toString());
		click(refused, BUTTON_POSITIVE);
		// Confirming the refusal returns to the key dialog with the entered key kept.
		key = dialog(8);
		assertEquals("12345", ((EditText) key.findViewById(R.id.lic_key)).getText().toString());
		key.cancel();
		idle();
		// Cancelling the key dialog leaves the refusal dialog hidden as well.
		assertFalse(shadowOf(activity).getDialogById(9).isShowing());
		assertEquals(0x6000, game.flags & 0x7000);
	}

	@Test
	public void helpAndTheLiteDialogOpenTheirAddresses() {
		start();
		menu(4);
		assertEquals("Back and forward", shadowOf((AlertDialog) dialog(13)).getTitle());
		menu(14);
		assertEquals("http://www.acmegames.example/chess/help.html", startedView());
		// Shows dialog 14 as an engine reply would, without sending any command.
		game.handleMessage(14 << 8);
		Dialog lite = dialog(14);
		lite.findViewById(R.id.but_litMrk).performClick();
		assertEquals("market://details?id=com.example.app", startedView());
		lite.findViewById(R.id.but_litCG).performClick();
		assertEquals("http://www.acmegames.example/chess/lite.html", startedView());
	}

	@Test
	public void pausingSavesTheStateThatANewActivityRestores() throws Exception {
		File games = new File(Environment.getExternalStorageDirectory(), "games.pgn");
		Files.write(games.toPath(), "[Event \"A\"]\n\n1. e2e4 *\n".getBytes());
		start();
		drag("e2", "e4");
		menu(3);
		dialog(6).findViewById(R.id.cb_fullsc).performClick();
		// Set directly on the thread, since the pause that follows writes it to the state file.
		game.lookupKey = 777;
		game.switchFile(games.getPath());
		controller.pause();
		// The game text is taken after the pause, and the second start must give back the same
		// text.
		String saved = pgn();
		start();
		assertEquals(saved, pgn());
		// Only the full-screen bit, 0x1000, was set by the display dialog.
		assertEquals(0x1000, game.optionFlags);
		assertEquals(777, game.lookupKey);
		assertEquals(games.getPath(), game.pgnPath);
		// One game shows the database was reopened from the saved path.
		assertEquals(1, game.dbGameCount);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void theRenderThreadHoldsDrawingWhilePausedUnfocusedOrWithoutASurface() {
		start();
		assertEquals(0, game.hold);
		controller.pause();
		assertEquals(4, game.hold);
		controller.resume();
		view.onWindowFocusChanged(false);
		assertEquals(8, game.hold);
		view.onWindowFocusChanged(true);
		view.surfaceDestroyed(view.getHolder());
		// Focus returned cleared bit 8; removing the surface leaves only bit 1.
		assertEquals(1, game.hold);
		shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 800);
		activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
		// A new surface and a configuration change together bring hold back to 0.
		assertEquals(0, game.hold);
	}
}

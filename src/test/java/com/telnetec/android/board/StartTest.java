/*
 * Runs start() from AppTest, then checks the first options menu and game state: 13 menu items,
 * item 1 titled Hint, item 7 hidden, item 17 visible, game not attached and flags exactly 0x6000.
 * The visible titles and the info line are only printed, not checked.
 */
package com.telnetec.android.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void startsWithASurfaceAndTheMainMenu() {
		start();
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int n = 0; n < menu.size(); n++)
			if (menu.getItem(n).isVisible())
				System.out.println("menu: " + menu.getItem(n).getTitle());
		System.out.println("info line: " + game.getInfoText(0) + ", flags: 0x" + Integer.toHexString(game.flags));
		assertEquals(13, menu.size());
		assertEquals("Hint", menu.findItem(1).getTitle());
		assertFalse(menu.findItem(7).isVisible());
		assertTrue(menu.findItem(17).isVisible());
		assertFalse(game.attached);
		assertEquals(0x6000, game.flags);
	}
}

package com.telnetec.android.board;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;

import com.telnetec.android.chess.R;
import com.telnetec.android.chess.mainCgActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/** Starts the app as a user would: the activity, a 480x800 surface, and the render thread's replies. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public abstract class AppTest {
	ActivityController<mainCgActivity> controller;
	CgActivity activity;
	CgView view;
	CgThread game;

	void start() {
		controller = Robolectric.buildActivity(mainCgActivity.class).setup();
		activity = controller.get();
		view = (CgView) activity.findViewById(R.id.cg);
		game = view.getRenderThread();
		// 480 pixels wide gives 60 pixel squares, which touch() relies on.
		shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 800);
		idle();
	}

	void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
	}

	/** Waits until the activity shows dialog id. */
	Dialog dialog(int id) {
		// The dialog must be the activity's current one and showing. getDialogById is null until
		// the dialog is first made.
		idleUntil(() -> activity.dialogId == id && shadowOf(activity).getDialogById(id) != null
				&& shadowOf(activity).getDialogById(id).isShowing());
		return shadowOf(activity).getDialogById(id);
	}

	void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		idle();
	}

	String pgn() {
		return game.getEngineString(6, 0);
	}

	/** A touch at pixel x, y of the 480 pixel wide portrait board, held since downTime. */
	void touch(int action, int x, int y, long downTime) {
		// The event time is always 1000, so the press has lasted 1000 - downTime ms.
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, 1000, action, x, y, 0));
	}

	void touch(int action, String square) {
		// Rank 8 is at the top and each square is 60 pixels with its centre at +30. e.g. e2 is x
		// 4*60+30 = 270, y 6*60+30 = 390.
		touch(action, (square.charAt(0) - 'a') * 60 + 30, ('8' - square.charAt(1)) * 60 + 30, 1000);
	}

	void drag(String from, String to) {
		touch(MotionEvent.ACTION_DOWN, from);
		touch(MotionEvent.ACTION_MOVE, to);
		touch(MotionEvent.ACTION_UP, to);
	}

	void tap(String square) {
		touch(MotionEvent.ACTION_DOWN, square);
		touch(MotionEvent.ACTION_UP, square);
	}

	/** Lets the render thread answer and the main looper deliver its messages, until done holds. */
	void idleUntil(BooleanSupplier done) {
		// At most 400 rounds of at least 5 ms each, about 2 s, before the assertion fails.
		for (int n = 0; n < 400 && !done.getAsBoolean(); n++)
			idle();
		assertTrue(done.getAsBoolean());
	}

	void idle() {
		try {
			// The sleep gives the render thread time to answer before the looper delivers its
			// messages.
			Thread.sleep(5);
		} catch (InterruptedException e) {}
		shadowOf(Looper.getMainLooper()).idle();
	}
}

package com.telnetec.android.board;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telnetec.android.chess.R;
import com.telnetec.android.chess.mainCgActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** Starts the app as a user would: the activity, a 480x800 surface, and the render thread's replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	CgActivity activity;
	CgView view;
	CgThread game;

	void start() {
		activity = Robolectric.buildActivity(mainCgActivity.class).setup().get();
		view = (CgView) activity.findViewById(R.id.cg);
		game = view.getRenderThread();
		shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 800);
		idle();
	}

	/** Lets the render thread answer and the main looper deliver its messages, until done holds. */
	void idleUntil(BooleanSupplier done) {
		for (int n = 0; n < 400 && !done.getAsBoolean(); n++)
			idle();
		assertTrue(done.getAsBoolean());
	}

	void idle() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {}
		shadowOf(Looper.getMainLooper()).idle();
	}
}

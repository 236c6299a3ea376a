/*
 * Runs a loop that sleeps until woken, runs at most one released command against the engine, and
 * copies the engine's pixel array to the surface when no hold bit is set. Other threads call
 * setFlag, setPendingCommand and processPendingCommand, which change fields under this object's
 * lock and wake the loop. Replies to commands are decoded by handleMessage, which refreshes the
 * status fields from the engine and posts dialog, toast and panel messages to the activity's
 * handler. Options, licence key, database path and engine state live in a private "state" file
 * that the constructor loads and saveOrLoadState(true) writes.
 */
package com.telnetec.android.board;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Handler;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import com.telnetec.android.chess.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Render thread: runs the pending engine command, turns engine replies into messages for the
 * activity's handler and draws the engine's pixels while no hold bit is set.
 */
public class CgThread extends Thread {
	final CgView engine;
	volatile boolean rendering;
	/**
	 * True when the engine's layout reply for the last setSize had a non-zero first element.
	 */
	boolean attached;
	/**
	 * flags and the three db fields are refreshed from the engine's status on every handleMessage;
	 * optionFlags and lookupKey are also persisted by saveOrLoadState.
	 */
	int flags, optionFlags, lookupKey, dbGameCount, dbGameIndex, dbFileSize;
	String pgnPath;

	private final SurfaceHolder holder;
	private final Context context;
	private final ClipboardManager clipboard;
	private Handler handler;
	// hold bits: 1 no surface, 4 paused, 8 no focus, 128 configuration change
	int hold = 1;
	/**
	 * width and height come from setSize and give both the stride and the size of the pixel array
	 * drawn in run.
	 */
	private int width, height, pendingCommand;
	/**
	 * released marks pendingCommand as ready to run; woken only ends the wait, so a wake without
	 * release just redraws.
	 */
	private boolean released, woken;

	CgThread(CgView view, SurfaceHolder surfaceHolder, Context ctx) {
		engine = view;
		holder = surfaceHolder;
		context = ctx;
		clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		// The engine must be initialized before saveOrLoadState, because loading sends it the key,
		// file and state.
		engine.ifaceInitialize(0, null, 0, 0);
		saveOrLoadState(false);
	}

	@Override
	public void run() {
		for (;;) {
			int cmd = 0;
			synchronized (this) {
				while (!woken) {
					// An interrupt ends the thread; it is the only way out of the loop.
					try { wait(); } catch (InterruptedException e) { return; }
				}
				woken = false;
				// pendingCommand is taken and cleared under the lock, so a command set again
				// before the loop wakes replaces the earlier one rather than queueing.
				if (released) {
					cmd = pendingCommand;
					released = false;
					pendingCommand = 0;
				}
			}
			// The command runs outside the lock, so callers of setFlag or wake are not blocked by
			// engine work.
			if (cmd != 0)
				runCommand(cmd);
			if (hold == 0) {
				// rendering is volatile so other threads can see that a frame is being drawn.
				rendering = true;
				int pixels[] = engine.ifaceGetDisplayInfo(1, 0);
				Canvas c = holder.lockCanvas();
				// lockCanvas gives null when the surface is not ready; the frame is then skipped.
				if (c != null) {
					c.drawBitmap(pixels, 0, width, 0, 0, width, height, false, null);
					holder.unlockCanvasAndPost(c);
				}
				rendering = false;
			}
		}
	}

	private synchronized void wake() {
		woken = true;
		notify();
	}

	final synchronized void setFlag(boolean on, int bit) {
		hold = on ? hold | bit : hold & ~bit;
		wake();
	}

	final void setSize(int w, int h) {
		width = w;
		height = h;
		// The engine lays out a w by h display; for a 480x800 portrait surface this is called with
		// (0, 480, 800, 0, 480, 800, 800).
		int l[] = engine.ifaceLayoutTheDisplay(0, w, h, 0, w, h, h);
		attached = l[0] != 0;
	}

	final synchronized void setPendingCommand(int cmd) {
		pendingCommand = cmd;
		processPendingCommand();
	}

	final synchronized void processPendingCommand() {
		released = true;
		wake();
	}

	final void setHandler(Handler h) {
		handler = h;
	}

	private void runCommand(int cmd) {
		if (cmd == 16)
			toggleOption(16);
		else if (cmd == 22)
			advanceGame(true);
		else {
			if (cmd == 17)
				clipboard.setText(getEngineString(6, 0));
			handleMessage(engine.ifaceCommand(cmd));
		}
	}

	/**
	 * Reads the engine's status, then decodes its reply: bits 0-7 a command to run next, bits
	 * 8-15 a dialog to show, bit 16 a toast of the engine's message, bit 17 shows the nav panel.
	 */
	final void handleMessage(int res) {
		int i[] = engine.ifaceGetDisplayInfo(0, 0);
		flags = i[0];
		dbGameCount = i[1];
		dbGameIndex = i[2];
		dbFileSize = i[3];
		if ((res & 0xff) != 0)
			pendingCommand = res & 0xff;
		Handler h = handler;
		if (h != null) {
			if ((res & 0xff00) != 0)
				h.obtainMessage(0, (res >> 8) & 0xff, i[4]).sendToTarget();
			if ((res & 0x10000) != 0)
				h.obtainMessage(1, getEngineString(1, 0)).sendToTarget();
			// Message 2 is posted on every reply, so the nav panel is shown when bit 17 is set and
			// hidden otherwise.
			h.obtainMessage(2, (res >> 17) & 1, 0).sendToTarget();
		}
		wake();
	}

	final String getEngineString(int n, int i) {
		byte b[] = engine.ifaceCommandGetStringData(n, i);
		int len = 0;
		// Cuts at the first zero byte; {'a','b',0,'x'} gives "ab", and an array without a zero is
		// used whole.
		while (len < b.length && b[len] != 0)
			len++;
		return new String(b, 0, len);
	}

	final void sendString(int n, String s) {
		handleMessage(engine.ifaceCommandString(n, s.getBytes()));
	}

	final String getInfoText(int n) {
		return getEngineString(4, n);
	}

	final String getDeviceId2() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** A dialog's answer; the previews 10 and 11 are answered here, since engine data 11 checks keys. */
	final void onCommand(int id, int data) {
		if (id == 10 || id == 11) {
			if (data == DialogInterface.BUTTON_POSITIVE) {
				// For 10 the clipboard text is sent, for 11 the database game at dbGameIndex; a
				// null clipboard sends "".
				CharSequence text = id == 10 ? clipboard.getText() : getEngineString(3, dbGameIndex);
				sendString(1, text == null ? "" : text.toString());
			} else if (id == 11 && data == DialogInterface.BUTTON_NEGATIVE)
				handleMessage(23 << 8);
		} else
			handleMessage(engine.ifaceCommandData(id, data));
	}

	final void toggleOption(int mask) {
		optionFlags ^= mask;
		handleMessage(engine.ifaceCommandData(0, optionFlags));
	}

	final void onSpinChanged(int viewId, int pos) {
		if (viewId == R.id.spin_atype) {
			// The mask is the low two bits that differ from pos, so the XOR sets them to pos:
			// optionFlags 0x1001 with pos 2 gives mask 3 and 0x1002.
			toggleOption((optionFlags ^ pos) & 3);
			return;
		}
		// Example: spin_pset at position 1 sends 16 << 8 | 1 = 0x1001; any other view, spin_backg
		// included, uses shift 0.
		int shift = viewId == R.id.spin_bcol ? 24 : viewId == R.id.spin_pset ? 16 : viewId == R.id.spin_bstyle ? 8 : 0;
		handleMessage(engine.ifaceCommandData(6, shift << 8 | pos));
	}

	final boolean switchFile(String path) {
		int res = engine.ifaceCommandFileNameString(0, path);
		if (res < 0) {
			if (handler != null)
				handler.obtainMessage(1, R.string.db_err, 1).sendToTarget();
			return false;
		}
		pgnPath = path;
		handleMessage(res);
		// A positive result is handled as a reply but still returns false.
		return res == 0;
	}

	/** Whether the database holds a game after the current one; with load the engine previews it. */
	final boolean advanceGame(boolean load) {
		// Example: 2 games with index 0 gives true and previews game 1; with index 1 it gives
		// false.
		boolean exists = dbGameIndex + 1 < dbGameCount;
		if (exists && load)
			onCommand(19, dbGameIndex + 1);
		return exists;
	}

	final boolean handleKey(int code) {
		int cmd;
		switch (code) {
		case KeyEvent.KEYCODE_DPAD_LEFT: cmd = 5; break;
		case KeyEvent.KEYCODE_DPAD_RIGHT: cmd = 6; break;
		case KeyEvent.KEYCODE_DPAD_UP: cmd = 8; break;
		case KeyEvent.KEYCODE_DPAD_DOWN: cmd = 9; break;
		default: return false;
		}
		// The command runs on the render thread; other keys return false so the caller can pass
		// them on.
		setPendingCommand(cmd);
		return true;
	}

	/** Saves or loads the options, licence key, open database and the engine's state bytes. */
	final void saveOrLoadState(boolean save) {
		File file = new File(context.getFilesDir(), "state");
		try {
			if (save) {
				// File layout: int options, int key, UTF path ("" for none), int length, then the
				// state bytes; the load branch must read in this order.
				DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
				byte state[] = engine.ifaceCommandGetStringData(0, 0);
				out.writeInt(optionFlags);
				out.writeInt(lookupKey);
				out.writeUTF(pgnPath == null ? "" : pgnPath);
				out.writeInt(state.length);
				out.write(state);
				out.close();
				return;
			}
			if (file.exists()) {
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				optionFlags = in.readInt();
				lookupKey = in.readInt();
				String path = in.readUTF();
				byte state[] = new byte[in.readInt()];
				in.readFully(state);
				in.close();
				// The key goes to the engine before the database and state are restored.
				engine.ifaceCommandData(11, lookupKey);
				if (path.length() > 0) {
					pgnPath = path;
					engine.ifaceCommandFileNameString(0, path);
				}
				engine.ifaceCommandString(0, state);
			}
		} catch (Exception e) {}
		if (!save)
			handleMessage(engine.ifaceCommandData(0, optionFlags));
	}
}

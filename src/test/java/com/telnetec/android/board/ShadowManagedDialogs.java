package com.telnetec.android.board;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Managed dialogs as Android runs them, for the tests: a dialog is created with its content before
 * it is first prepared, it is prepared at every showing, and removeDialog closes it. The host's own
 * ShadowActivity prepares a dialog only when it makes it, before its content, and forgets a removed
 * dialog without closing it.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
	@RealObject
	Activity activity;
	final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		try {
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				// Declared on Activity, so looked up there; invoke still runs the host's override.
				Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class);
				create.setAccessible(true);
				dialog = (Dialog) create.invoke(activity, id);
				// A null dialog is not cached, so the next showDialog asks onCreateDialog again.
				if (dialog == null)
					return false;
				// Built before preparing, so onPrepareDialog finds the content views.
				dialog.create();
				dialogs.put(id, dialog);
			}
			Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
			prepare.setAccessible(true);
			prepare.invoke(activity, id, dialog);
			dialog.show();
			return true;
		} catch (ReflectiveOperationException e) {
			// For an InvocationTargetException the cause is what the callback threw.
			throw new RuntimeException(e.getCause());
		}
	}

	@Implementation
	protected void dismissDialog(int id) {
		// The dialog stays cached, so the next showDialog reuses it.
		dialogs.get(id).dismiss();
	}

	@Implementation
	protected void removeDialog(int id) {
		Dialog dialog = dialogs.remove(id);
		if (dialog != null)
			dialog.dismiss();
	}

	@Override
	public Dialog getDialogById(int id) {
		return dialogs.get(id);
	}
}

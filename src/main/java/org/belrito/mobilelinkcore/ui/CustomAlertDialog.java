package org.belrito.mobilelinkcore.ui;

import android.app.AlertDialog;
import android.content.Context;

/**
 * An AlertDialog that screens build directly (title, view and buttons set after construction).
 */
public class CustomAlertDialog extends AlertDialog {

	/**
	 * Only the context is given, so the dialog takes that context's default theme.
	 */
	public CustomAlertDialog(Context context) {
		super(context);
	}
}

/*
 * Builds a dialog from the app's own layout. The Builder collects a title, a message, and the
 * button texts with their listeners. create then inflates the layout, fills the two text views and
 * wires each button through set_button.
 */
package com.beldevik.compupal;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The app's own dialog look: R.layout.dialog with a title, a message and up to two buttons.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title, message, positive_text, negative_text;
		private DialogInterface.OnClickListener positive_listener, negative_listener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positive_text = text;
			positive_listener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negative_text = text;
			negative_listener = listener;
			return this;
		}

		public CustomDialog create() {
			// R.style.Dialog sets the window's theme; setContentView must run before findViewById
			// can find the layout's views.
			CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			dialog.setContentView(R.layout.dialog);
			((TextView) dialog.findViewById(R.id.title)).setText(title);
			((TextView) dialog.findViewById(R.id.message)).setText(message);
			set_button(dialog, R.id.positiveButton, positive_text, positive_listener, DialogInterface.BUTTON_POSITIVE);
			set_button(dialog, R.id.negativeButton, negative_text, negative_listener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		// A button with no listener is hidden; otherwise it hands the dialog and its which to the listener.
		private void set_button(final CustomDialog dialog, int id, String text, final DialogInterface.OnClickListener listener, final int which) {
			Button button = (Button) dialog.findViewById(id);
			if (listener == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Nothing here dismisses the dialog, so a listener that wants it closed must
					// call dismiss itself, as the one in Public.show_dialog does; which is
					// BUTTON_POSITIVE or BUTTON_NEGATIVE, as a system dialog would pass.
					listener.onClick(dialog, which);
				}
			});
		}
	}
}

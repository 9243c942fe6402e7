package eu.obdenex.talk.layout;

import android.content.Context;
import android.widget.EditText;

/**
 * The dial field: digits go in at the cursor, and the soft keyboard never shows.
 */
public class AddressText extends EditText {

	public AddressText(Context context) {
		super(context);
	}

	/** Keeps the cursor but never shows the soft keyboard. */
	public void disableKeyboard() {
		setShowSoftInputOnFocus(false);
	}

	public void clear() {
		getEditableText().clear();
	}

	public void insert(int pos, String s) {
		getEditableText().insert(pos, s);
	}
}

/*
 * Builds a fresh row for a string element of RemovableElementListAdapter. It inflates the given
 * layout, puts the string into the text view and wires the delete button to the supplied listener.
 * The button's tag is set to the string, and the adapter's onClick reads that tag to know which
 * element to delete.
 */
package com.britevio.f2fpoker.uiclasses;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class StringViewProvider implements RemovableElementListAdapter.IElementViewProvider<String> {
	private int viewId;
	private int textfieldId;
	private int buttonId;
	private Activity context;

	public StringViewProvider(Activity context, int viewId, int textfieldId, int buttonId) {
		this.context = context;
		this.viewId = viewId;
		this.textfieldId = textfieldId;
		this.buttonId = buttonId;
	}

	@Override
	public View provideView(String element, ViewGroup parent, View.OnClickListener deleteListener) {
			LayoutInflater layoutInflater = context.getLayoutInflater();
			// attachToRoot is false, so the list attaches the row itself.
			View rowView = layoutInflater.inflate(viewId, parent, false);
			TextView text = rowView.findViewById(textfieldId);
			Button deleteButton = rowView.findViewById(buttonId);
			text.setText(element);
			deleteButton.setOnClickListener(deleteListener);
			deleteButton.setTag(element);

		return rowView;
	}
}

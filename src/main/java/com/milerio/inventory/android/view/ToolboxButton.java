/*
 * Image button used in the toolbox. Its two constructors let it be created in code or inflated
 * from a layout.
 */
package com.milerio.inventory.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button of the screen's toolbox.
 */
public class ToolboxButton extends ImageButton {

	public ToolboxButton(Context context) {
		super(context);
	}

	public ToolboxButton(Context context, AttributeSet attrs) {
		// Layout inflation calls this constructor, passing the XML attributes.
		super(context, attrs);
	}
}

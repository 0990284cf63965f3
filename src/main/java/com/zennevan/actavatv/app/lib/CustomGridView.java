/*
 * Subclasses GridView with no added behavior and provides only the constructor used for XML
 * inflation.
 */
package com.zennevan.actavatv.app.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The launcher's tile grid.
 */
public class CustomGridView extends GridView
{
	/**
	 * Layout inflation calls this two-argument constructor, so the XML attributes reach GridView.
	 */
	public CustomGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}

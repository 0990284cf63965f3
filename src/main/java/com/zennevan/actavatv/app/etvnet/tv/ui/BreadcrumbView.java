/*
 * A text view that shows the navigation path as labels joined by " > ". The labels are held in a
 * stack that starts with one root label, and every push or pop rewrites the whole text.
 */
package com.zennevan.actavatv.app.etvnet.tv.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Stack;

import roboguice.util.Ln;

public class BreadcrumbView extends TextView {
	private Stack<String> path;
	private static String DELIMITER = " > ";
	public BreadcrumbView(Context context) {
		super(context);
		this.path = new Stack<String>();

		this.path.push("Все");
		this.updateText();
	}

	public BreadcrumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.path = new Stack<String>();
		this.path.add("Все");
		this.updateText();
	}
	
	public void push(String location) {
		this.path.push(location);
		Ln.i("Pushed %s", path);
		this.updateText();
	}
	
	/**
	 * Popping the root label leaves the text empty. Popping an empty stack throws
	 * EmptyStackException.
	 */
	public String pop() {
		Ln.i("Popped %s", path);
		String popped = this.path.pop();
		this.updateText();
		return popped;
	}
	
	protected void updateText() {
		StringBuilder builder = new StringBuilder();
		// Stack iteration runs from bottom to top, so the root comes first. For example, [root, A]
		// renders as "root > A".
		Iterator<String> iter = path.iterator();
		while (iter.hasNext()) {
			builder.append(iter.next());
			if (iter.hasNext()) {
				builder.append(DELIMITER);
			}
		}
		setText(builder.toString());
	}
}

/*
 * Loads one Typeface from the app's assets and applies it to view trees. get lazily creates a
 * single shared instance. setAll walks nested ViewGroups recursively, so the given view and every
 * TextView beneath it receive the typeface.
 */
package com.bravenix.hfresistancenetwork.font;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontFactory {
	private static FontFactory instance;
	
	private Typeface homefrontFont;
	
	/**
	 * The first caller's Context builds the shared instance; later calls ignore the context they
	 * pass.
	 */
	public static FontFactory get(Context context) {
		if (instance == null) {
			instance = new FontFactory(context);
		}
		return instance;
	}
	
	public FontFactory(Context context) {
		homefrontFont = Typeface.createFromAsset(context.getAssets(), "fonts/TradeGothic-BoldCondTwenty.ttf");
	}

	public Typeface getHomefrontFont() {
		return homefrontFont;
	}

	public void setAll(View view) {
		setAll(view, getHomefrontFont());
	}

	public void setAll(View view, Typeface typeFace) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(typeFace);
		}
		
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setAll(group.getChildAt(i), typeFace);
			}
		}
	}
}

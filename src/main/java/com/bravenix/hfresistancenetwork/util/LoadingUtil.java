package com.bravenix.hfresistancenetwork.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.PopupWindow;

import com.bravenix.hfresistancenetwork.R;

public class LoadingUtil {

	public static PopupWindow createLoadingPopup(Activity activity) {
		LayoutInflater inflater = activity.getLayoutInflater();
		final View spinnerLayout = inflater.inflate(R.layout.view_spinner, null, false);

		// Creating the PopupWindow
		PopupWindow spinnerPopup = new PopupWindow(spinnerLayout, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);

		Window window = activity.getWindow();

		/*
		 * Get the Windows Visible Frame, no matter the current top bar is visible or hidden, the
		 * spinner will be placed below it.
		 */
		Rect rectgle = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

		spinnerPopup.showAtLocation(window.getDecorView(), Gravity.LEFT, 0, rectgle.top);

		return spinnerPopup;
	}

	public static void dismissLoadingPopup(PopupWindow loadingWindow) {
		if (loadingWindow != null) {
			try {
				loadingWindow.dismiss();
			} catch (Exception ignored) {
			}
		}

	}

}

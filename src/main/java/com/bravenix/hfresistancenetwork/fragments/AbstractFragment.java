/*
 * Base fragment that gives subclasses a title hook and a loading indicator tied to the
 * R.id.loading view. showLoading fades and scales the indicator in. hideLoading removes it and
 * reveals R.id.fragment_root, so a layout can keep its content hidden until loading ends.
 */
package com.bravenix.hfresistancenetwork.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.bravenix.hfresistancenetwork.R;

public abstract class AbstractFragment extends Fragment {

	protected abstract String getTitle();
	

	public void showLoading() {
		if (getView() != null) {
			View view = getView().findViewById(R.id.loading);
			// The visibility check stops a second call from restarting the entrance animation
			// while the indicator is already shown.
			if (view != null && view.getVisibility() != View.VISIBLE) {
				view.setAlpha(0.2f);
				view.setScaleX(0.8f);
				view.setScaleY(0.8f);
				view.setVisibility(View.VISIBLE);
				view.animate().scaleX(1f).scaleY(1f).setDuration(250).setInterpolator(new DecelerateInterpolator()).start();
				view.animate().alpha(1f).setDuration(1000).start();
			}
		}
	}
	
	public void hideLoading() {
		if (getView() != null) {
			View view = getView().findViewById(R.id.loading);
			if(view != null) {
				view.animate().cancel();
				view.setVisibility(View.GONE);
			}
			
			View fragmentRoot = getView().findViewById(R.id.fragment_root);
			if (fragmentRoot != null) {
				fragmentRoot.setVisibility(View.VISIBLE);
			}
			
		}
	}

}

/*
 * Supplies drawables for images referenced in HTML shown in a TextView. Each source gets a
 * placeholder at once while an AsyncTask fetches the bitmap with Picasso off the main thread. On
 * completion the placeholder takes the real drawable and its size, and the TextView's text is set
 * again so it redraws at that size.
 */
package com.bravenix.hfresistancenetwork.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/**
 * Loads images referenced in HTML text asynchronously through Picasso.
 */
public class PicassoImageGetter implements Html.ImageGetter {

	final TextView textView;
	final Resources resources;
	final Picasso pablo;

	public PicassoImageGetter(final TextView textView, final Resources resources,
			final Picasso pablo) {
		this.textView = textView;
		this.resources = resources;
		this.pablo = pablo;
	}

	@Override
	public Drawable getDrawable(final String source) {

		// Returned before loading with zero bounds, so it takes no space and draws nothing until
		// filled.
		final BitmapDrawablePlaceHolder result = new BitmapDrawablePlaceHolder();

		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... meh) {
				Bitmap bitmap = null;
				try {
					// get() blocks, which is why it runs in doInBackground. A failure leaves the
					// bitmap null.
					bitmap = pablo.load(source).get();
				} catch (Exception e) {
				}
				return bitmap;
			}

			@SuppressWarnings("deprecation")
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// Exceptions here are swallowed, so a failed image simply stays empty.
				try {
					BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());

					result.setDrawable(drawable);
					result.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

					// Setting the same text makes the TextView lay out again, picking up the
					// placeholder's new bounds.
					textView.setText(textView.getText());
				} catch (Exception e) {
				}
			}

		}.execute((Void) null);

		return result;
	}

	static class BitmapDrawablePlaceHolder extends BitmapDrawable {

		/**
		 * Drawn in place of the placeholder's own bitmap. It is null until the load finishes.
		 */
		protected Drawable drawable;

		@Override
		public void draw(final Canvas canvas) {
			if (drawable != null) {
				drawable.draw(canvas);
			}
		}

		public void setDrawable(Drawable drawable) {
			this.drawable = drawable;
		}
	}
}

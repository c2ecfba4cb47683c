/*
 * Builds and shows CustomDialog alerts in one call, with either one or two buttons. Each variant
 * sets the button mode and calls show() before setting any text or buttons, because CustomDialog
 * inflates its layout and creates its buttons in onCreate, which show() triggers. Several variants
 * pass the message through parse. parse splits the message at the first period: the leading
 * sentence becomes the title and the rest becomes the body.
 */
package com.bravenix.hfresistancenetwork.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.View;

import com.bravenix.hfresistancenetwork.R;
import com.bravenix.hfresistancenetwork.api.HomefrontApi;

/**
 * Utility class to show alerts with the standard look and feel.
 * 
 */
public class AlertUtil {

	/**
	 * The three-argument overload makes OK only close the dialog. The listener then runs on any
	 * dismissal, including the OK click, since CustomDialog buttons call dismiss().
	 */
	public static Dialog showAlert(Activity context, String message, String title,
			final DialogInterface.OnDismissListener listener) {
		Dialog dialog = showAlert(context, message, title);
		dialog.setOnDismissListener(listener);
		return dialog;
	}

	/**
	 * The title comes from a resource, so when it is non-empty the message is shown whole rather
	 * than split.
	 */
	public static Dialog showErrorAlert(Activity context, String message) {
		String title = context.getResources().getString(R.string.error_dialog_title);
		return showAlert(context, message, title, false);
	}

	/**
	 * Result of parse. restOfMessage stays null when nothing follows the first period.
	 */
	public static class Lines {
		public String firstSentence;
		public String restOfMessage;
	}

	public static Dialog showAlert(Activity context, final String message, final String title) {
		return showAlert(context, message, title, false);
	}

	public static Dialog showAlert(Activity context, final String message, final String title,
			View.OnClickListener clicker) {
		CustomDialog dialog = new CustomDialog(context);
		dialog.setBtnMode(CustomDialog.MODE_BUTTON_OK);
		dialog.show();
		// Title and body both come from parse(message). The body is left unset when the message
		// holds only one sentence.
		Lines l = parse(message);
		dialog.setTitle(l.firstSentence);
		if(l.restOfMessage != null) {
			dialog.setMessage(l.restOfMessage);
		}
		dialog.setPositiveButton("OK", clicker);
		return dialog;
	}

	public static Dialog showAlert2(Activity context, final String title, final String message,
			final View.OnClickListener clicker) {
		CustomDialog dialog = new CustomDialog(context);

		dialog.setBtnMode(CustomDialog.MODE_BUTTON_OK);
		dialog.show();

		// An empty or null title hides the title line, and an empty message hides the body.
		if (title != null && !title.isEmpty()) {
			dialog.setTitle(title);
		} else {
			dialog.hideTitle(true); // do not show this field
		}

		if (message.isEmpty()) {
			dialog.hideMessage();
		} else {
			dialog.setMessage(message);
		}

		dialog.setPositiveButton("OK", clicker);
		// do not cancel by taping the area outside dialog.
		dialog.setCanceledOnTouchOutside(false);
		// The back key runs the same clicker with a null view, so the caller's action runs once
		// whichever way the dialog closes. The OK path calls dismiss(), which does not fire this
		// cancel listener.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				clicker.onClick(null);
			}
		});
		return dialog;
	}

	public static Dialog showSpannedAlert(Activity context, final Spanned title,
			final Spanned message, final View.OnClickListener clicker) {
		CustomDialog dialog = new CustomDialog(context);

		dialog.setBtnMode(CustomDialog.MODE_BUTTON_OK);
		dialog.show();

		// Here null, not emptiness, decides whether a field is hidden.
		if (title == null) {
			dialog.hideTitle(true); // do not show this field
		} else {
			dialog.setTitle(title);
		}

		if (message == null) {
			dialog.hideMessage();
		} else {
			dialog.setMessage(message);
		}

		dialog.setPositiveButton("OK", clicker);
		// do not cancel by taping the area outside dialog.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				clicker.onClick(null);
			}
		});

		return dialog;
	}

	public static Dialog showAlert(final Activity context, final String message,
			final String title, final boolean finishActivityOnClose) {
		String msg = message;
		String mTitle = title;
		if (message == null) {
			msg = "";
		}
		if (title == null) {
			mTitle = "";
		}

		CustomDialog dialog = new CustomDialog(context);

		dialog.setBtnMode(CustomDialog.MODE_BUTTON_OK);
		dialog.show();

		// Example: a null title and the message "Saved. You may leave." give the title "Saved" and
		// the body "You may leave.". With a non-empty title the message is shown whole.
		if (mTitle.isEmpty()) {
			Lines l = parse(msg);
			dialog.setTitle(l.firstSentence);
			if (l.restOfMessage != null) {
				dialog.setMessage(l.restOfMessage);
			}
		} else {
			dialog.setTitle(mTitle);
			dialog.setMessage(msg);
		}

		dialog.setPositiveButton("OK", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When true, closing with OK also finishes the calling activity. CustomDialog
				// dismisses the dialog after this returns.
				if (finishActivityOnClose) {
					context.finish();
				}
			}
		});

		return dialog;
	}

	/**
	 * 
	 * @param context
	 *            The context of the parent that is creating this
	 * @param message
	 *            The message to display in the dialog
	 * @param title
	 *            The title of the dialog
	 * @param strPositiveBtn
	 *            Text of positive button
	 * @param positiveClicker
	 *            Action for positive button
	 * @param strNegativeBtn
	 *            Text of negative button
	 * @param negativeClicker
	 *            Action for negative button
	 */
	public static Dialog showAlert(Activity context, String message, String title,
			String strPositiveBtn, View.OnClickListener positiveClicker, String strNegativeBtn,
			final View.OnClickListener negativeClicker) {

		CustomDialog dialog = new CustomDialog(context);

		// Cancel-OK mode builds two buttons: tag 0 on the left becomes the negative button and tag
		// 1 the positive one.
		dialog.setBtnMode(CustomDialog.MODE_BUTTON_CANCEL_OK);
		dialog.show();

		Lines l = parse(message);
		dialog.setTitle(l.firstSentence);
		if (l.restOfMessage != null) {
			dialog.setMessage(l.restOfMessage);
		}

		dialog.setPositiveButton(strPositiveBtn, positiveClicker);
		dialog.setNegativeButton(strNegativeBtn, negativeClicker);

		return dialog;
	}

	public static Dialog showAlertWithoutTitle(Activity context, String message,
			String strPositiveBtn, View.OnClickListener positiveClicker, String strNegativeBtn,
			final View.OnClickListener negativeClicker) {

		CustomDialog dialog = new CustomDialog(context);

		dialog.setBtnMode(CustomDialog.MODE_BUTTON_CANCEL_OK);
		dialog.show();

		// The title line is blanked and the message is shown whole, not split.
		dialog.hideTitle(true);
		dialog.setMessage(message);

		dialog.setPositiveButton(strPositiveBtn, positiveClicker);
		dialog.setNegativeButton(strNegativeBtn, negativeClicker);

		return dialog;
	}

	private static Lines parse(String msg) {
		Lines rtn = new Lines();

		// split takes a regex, so "\\." matches a literal period. For "Error. Try again." the
		// first sentence is "Error" (5 chars); 17 exceeds 6, so substring(6) trimmed gives "Try
		// again.". For "Done." 5 does not exceed 5, so the rest is null.
		rtn.firstSentence = msg.split("\\.")[0];
		if (msg.length() > rtn.firstSentence.length() + 1) {
			rtn.restOfMessage = msg.substring(rtn.firstSentence.length() + 1).trim();
		} else {
			rtn.restOfMessage = null;
		}
		return rtn;
	}

	/**
	 * Return true if the internet connection isn't available and shows a dialog saying there is no
	 * connection available.
	 */
	public static boolean showInternetNotAvailable(Activity act) {
		HomefrontApi api = HomefrontApi.getInstance(act);
		boolean rtn = false;
		// When no network is reported, the alert is shown and true is returned so callers can
		// stop. Otherwise nothing is shown and the result is false.
		if(!api.isNetworkAvailable()) {
			AlertUtil.showAlert(act, act.getResources().getString(R.string.check_your_internet_connection), act.getResources().getString(R.string.connection_lost));
			rtn = true;
		}
		return rtn;
	}
}

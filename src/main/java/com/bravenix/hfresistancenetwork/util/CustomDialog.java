/*
 * Shows a dialog with a custom layout, a title in the app font and a row of one or two buttons.
 * The button mode must be set before show(), because onCreate reads it to build the buttons. The
 * text and button setters look up views, so they belong after show(). Buttons are found later by
 * integer tag: OK mode has only tag 0, the positive button; cancel-OK mode has tag 0 as negative
 * and tag 1 as positive. Every button dismisses the dialog after running any listener attached to
 * it.
 */
package com.bravenix.hfresistancenetwork.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.R;
import com.bravenix.hfresistancenetwork.font.FontFactory;

public class CustomDialog extends Dialog {

	public static final int MODE_BUTTON_OK = 0;
	public static final int MODE_BUTTON_CANCEL_OK = 1;
	
	private Context context;
	/**
	 * Also read by the button setters, so changing it after show() makes them look for a tag that
	 * may not match the buttons already built.
	 */
	private int nBtnMode = MODE_BUTTON_OK;
	
	public CustomDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	public CustomDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}
	
	protected CustomDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, or Android rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);
		
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setTypeface(FontFactory.get(context).getHomefrontFont());
		
		// Any other mode value adds no buttons, and the button setters then find nothing to
		// change.
		if(nBtnMode == MODE_BUTTON_OK){
			addButtons(1);
		}
		else if(nBtnMode == MODE_BUTTON_CANCEL_OK){
			addButtons(2);
		}
	}

	public void hideTitle(boolean hide){

		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		// The view stays, blanked at 10dp, so the header shrinks but keeps some space. Passing
		// false changes nothing.
		if(hide){
			txtTitle.setText(" ");
			txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		}
	}

	public void setBtnMode(int mode){
		nBtnMode = mode;
	}
	
	private void addButtons(int nCount){
		
		LinearLayout ll_buttons = (LinearLayout) findViewById(R.id.ll_buttons);
		LinearLayout.LayoutParams btnLayout = null;
		LinearLayout.LayoutParams lineLayout = null;
		View vLine = null;
		
		// This is a pixel size, hence COMPLEX_UNIT_PX below, which applies it without further
		// scaling.
		int nSize = context.getResources().getDimensionPixelSize(R.dimen.alert_bttn_text_size);
		
		for(int i=0; i<nCount; i++){
			
			Button button = new Button(context);

			// The tag is the button index, boxed to an Integer, which findViewWithTag matches by
			// equals.
			button.setTag(i);			
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setTextColor(context.getResources().getColor(R.color.text_color_gray));
			button.setTypeface(FontFactory.get(context).getHomefrontFont());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, nSize);
			
			// Zero width with weight 1 makes the buttons share the row equally.
			btnLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
			btnLayout.weight = 1;
			ll_buttons.addView(button, btnLayout);
			
			// A 2px divider goes only between neighbours, so two buttons give button, divider,
			// button.
			if(i != nCount - 1){
				vLine = new View(context);
				vLine.setBackgroundColor(context.getResources().getColor(R.color.dialog_divider));
				lineLayout = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.FILL_PARENT);
				ll_buttons.addView(vLine, lineLayout);
			}
		}		
	}
	
	public void setTitle(String title){
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(title);
	}
	
	public void setTitle(Spanned title){
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(title);
	}
	
	public void setMessage(String msg){
		TextView txtMsg = (TextView) findViewById(R.id.txtMsg);
		txtMsg.setText(msg);
	}

	public void setMessage(Spanned msg){
		TextView txtMsg = (TextView) findViewById(R.id.txtMsg);
		txtMsg.setText(msg);
	}
	
	public void hideMessage(){
		TextView txtMsg = (TextView) findViewById(R.id.txtMsg);
		txtMsg.setText(" ");
		// A 1px blank keeps the view but makes it nearly invisible.
		txtMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1);
	}
		
	public void setPositiveButton(String text, final View.OnClickListener clicker){
		LinearLayout ll_buttons = (LinearLayout) findViewById(R.id.ll_buttons);
		Button button = null;
		if(nBtnMode == MODE_BUTTON_OK){
			button = (Button) ll_buttons.findViewWithTag(0);
		}
		else if(nBtnMode == MODE_BUTTON_CANCEL_OK){
			button = (Button) ll_buttons.findViewWithTag(1);
		}
		
		// No button exists for that tag, for example when the mode is neither constant.
		if(button == null){
			return;
		}
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller's action runs before the dialog is dismissed.
				clicker.onClick(v);
				dismiss();
			}
		});
	}
	
	public void setNegativeButton(String text, final View.OnClickListener clicker){
		// In OK mode tag 0 is the positive button, so this check keeps it from being overwritten.
		if(nBtnMode == MODE_BUTTON_CANCEL_OK){
			LinearLayout ll_buttons = (LinearLayout) findViewById(R.id.ll_buttons);
			Button button = (Button) ll_buttons.findViewWithTag(0);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clicker.onClick(v);
					dismiss();
				}
			});			
		}
	}
	
	
	
	

}

/*
 * Shows a title and a message with a single button. The right button is hidden in createView, so
 * the left one, wired through setLeftListener, is the only button left on screen. The dialog adds
 * no handler of its own, so the left button does nothing, not even dismiss, until a listener is
 * set.
 */
package com.raltanor.control.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raltanor.control.R;

@SuppressLint("InflateParams")
public class MessageDialog extends Dialog
{
	private TextView titleView;
	private TextView messageView;
	private Button leftButton;
	private Button rightButton;
	
	public MessageDialog(Context context, String title, String msg)
	{
		super(context, R.style.noTitleDialog);
		getWindow().setBackgroundDrawableResource(R.color.dialog_transparent);
		
		super.setContentView(createView(context, title, msg));
	}
	
	private View createView(Context context, String title, String msg)
	{
		// 创建提示框
		View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_message, null);
		titleView = (TextView)dialogView.findViewById(R.id.titleView);
		messageView = (TextView)dialogView.findViewById(R.id.messageView);
		titleView.setText(title);
		messageView.setText(msg);
		leftButton = (Button)dialogView.findViewById(R.id.leftButton);
		rightButton = (Button)dialogView.findViewById(R.id.rightButton);
		// Hiding the second button turns the shared two-button layout into a one-button notice.
		rightButton.setVisibility(View.GONE);
		
		return dialogView;
	}
	
	public void setLeftListener(View.OnClickListener listener)
	{
		leftButton.setOnClickListener(listener);
	}	
}

/*
 * Status dialog for a preview run, switched between states by the caller: the inflated layout at
 * first, showStopping while a stop is pending, and showFailedState or showResult at the end. Each
 * state method sets the visibility of the progress bar, time text, message and both buttons, so
 * the screen reflects whichever method was called last. setTimeText updates the time text, and
 * setCancelListener and setStopListener attach the caller's handlers, since the dialog sets none
 * itself.
 */
package com.raltanor.control.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltanor.control.R;

/**
 * 预览
 *
 */

@SuppressLint("InflateParams")
public class PreviewDialog extends Dialog
{
	private TextView titleView;
	private TextView timeView;
	private ProgressBar progressBar;
	private TextView messageView;
	private Button cancelButton;
	private Button stopButton;
	
	public PreviewDialog(Context context)
	{
		super(context, R.style.noTitleDialog);
		getWindow().setBackgroundDrawableResource(R.color.dialog_transparent);
		
		super.setContentView(createView(context));
	}
	
	private View createView(Context context)
	{
		// 创建提示框
		View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_preview, null);
		titleView = (TextView)dialogView.findViewById(R.id.titleView);
		timeView = (TextView)dialogView.findViewById(R.id.timeView);
		progressBar = (ProgressBar)dialogView.findViewById(R.id.progressBar);
		messageView = (TextView)dialogView.findViewById(R.id.messageView);		
		cancelButton = (Button)dialogView.findViewById(R.id.cancelButton);
		stopButton = (Button)dialogView.findViewById(R.id.stopButton);
		
		return dialogView;
	}
	
	/**
	 * 显示发送失败的状态
	 */
	public void showFailedState()
	{
		// Unlike showResult and showStopping, this leaves the title unchanged and does not touch
		// the message colour.
		progressBar.setVisibility(View.GONE);
		timeView.setVisibility(View.GONE);
		messageView.setVisibility(View.VISIBLE);
		messageView.setText(R.string.preview_failed);
		cancelButton.setVisibility(View.VISIBLE);
		stopButton.setVisibility(View.GONE);
	}
	
	/**
	 * 显示保存灯光结果
	 */
	public void showResult(boolean success, int failCount)
	{					
		titleView.setText(R.string.stop_preview);
		progressBar.setVisibility(View.GONE);
		timeView.setVisibility(View.GONE);
		cancelButton.setVisibility(View.VISIBLE);
		stopButton.setVisibility(View.GONE);
		messageView.setVisibility(View.VISIBLE);
		// Only the failure branch sets a text colour; the success text keeps the colour the
		// message view already has.
		if (success) {
			messageView.setText(R.string.set_success);
		} else {
			messageView.setTextColor(Color.RED);
			// failCount fills the format argument of set_failed_with_count. For example, 3 is
			// inserted into the failed text.
			messageView.setText(getContext().getResources().getString(R.string.set_failed_with_count, failCount));
		}
	}		
	
	/**
	 * [取消]
	 */
	public void setCancelListener(View.OnClickListener listener)
	{
		cancelButton.setOnClickListener(listener);
	}
	
	/**
	 * [停止]
	 */
	public void setStopListener(View.OnClickListener listener)
	{
		stopButton.setOnClickListener(listener);
	}
	
	/**
	 * 显示正在停止的状态
	 */
	public void showStopping()
	{					
		titleView.setText(R.string.stop_preview);
		progressBar.setVisibility(View.VISIBLE);
		timeView.setVisibility(View.GONE);
		messageView.setVisibility(View.VISIBLE);
		messageView.setText(R.string.is_stoping_preview);
		// Both buttons are hidden while stopping, so neither can be pressed until showResult or
		// showFailedState shows the cancel button again.
		cancelButton.setVisibility(View.GONE);
		stopButton.setVisibility(View.GONE);
	}
	
	/**
	 * 设置文本
	 */
	public void setTimeText(String text)
	{
		// The text is shown exactly as passed; any time formatting is up to the caller.
		timeView.setText(text);
	}
}

/*
 * Compound view that inflates icon_button_view into itself and lets callers set its image and
 * label together from resource ids through setIconAndName.
 */
package com.raltanor.control.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltanor.control.R;

public class IconButton extends LinearLayout {
	private Context context = null;
	private ImageView icon;
	private TextView nameView;
	
	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context c) {
		context = c;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this as the root attaches the inflated layout directly, so the views found below
		// live inside this LinearLayout.
		View view = inflater.inflate(R.layout.icon_button_view, this);
		icon = (ImageView) view.findViewById(R.id.imageView);
		nameView = (TextView) view.findViewById(R.id.nameView);
	}
	
	/**
	 * Both arguments are resource ids, not a drawable or a string.
	 */
	public void setIconAndName(int iconId, int nameId) {
		icon.setImageResource(iconId);
		nameView.setText(nameId);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}

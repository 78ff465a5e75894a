/*
 * Edits the brightness of one schedule point, chosen by a mode from 0 to 5, through four sliders
 * with plus/minus buttons, and reports changes as the mode plus the duty array. setMode stores the
 * mode and the seawater flag and calls refreshView. refreshView picks the panel to show, loads the
 * matching values from the application and reapplies the slider drawables. Modes 0 and 4 show only
 * an image, mode 5 shows the fourth slider seeded from the fade level, and the other modes show
 * three sliders loaded from the schedule at that index. Sliders and buttons write into the shared
 * duties array; drags report on release, buttons on each click.
 */
package com.raltanor.control.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltanor.control.LedApplication;
import com.raltanor.control.R;
import com.raltanor.control.model.ColorPoint;

import java.util.List;

public class SetBrightnessView extends LinearLayout implements OnClickListener, SeekBar.OnSeekBarChangeListener{
	private Context context = null;
	private SeekBar channelSeekBar1;
	private SeekBar channelSeekBar2;
	private SeekBar channelSeekBar3;
	private SeekBar channelSeekBar4;
	private OnDutyChangedListener listener = null;
	 
	private ImageView subButton1;
	private ImageView subButton2;
	private ImageView subButton3;
	private ImageView subButton4;
	 
	private ImageView addButton1;
	private ImageView addButton2;
	private ImageView addButton3;
	private ImageView addButton4;
	 
	private TextView  valueText1;
	private TextView  valueText2;
	private TextView  valueText3;
	private TextView  valueText4;
	 
	private View channelPanel;
	private ImageView sunriseSunsetImage;
	private View moonlightPanel;
	
	/**
	 * Four channel percents: entries 0 to 2 come from schedule points, and entry 3 belongs to the
	 * fourth slider.
	 */
	private int[] duties = new int[4];	
	/**
	 * Index 0..5, defaulting to 0; init does not call refreshView, so panels and drawables stay as
	 * inflated until setMode or refreshView runs.
	 */
	private int mode = 0;
	private boolean isSeawater = true;
	
	public SetBrightnessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
	
	private void init(Context context) {
		this.context = context;
		// Inflates into this layout itself, so the lookups below search its children.
		LayoutInflater.from(context).inflate(R.layout.set_brightness_view, this);
		
		valueText1 = (TextView)findViewById(R.id.channelView1);
		valueText2 = (TextView)findViewById(R.id.channelView2);
		valueText3 = (TextView)findViewById(R.id.channelView3);
		valueText4 = (TextView)findViewById(R.id.channelView4);
		channelSeekBar1 = (SeekBar)findViewById(R.id.seekbar1);		
		channelSeekBar2 = (SeekBar)findViewById(R.id.seekbar2);
		channelSeekBar3 = (SeekBar)findViewById(R.id.seekbar3);
		channelSeekBar4 = (SeekBar)findViewById(R.id.seekbar4);
		subButton1 = (ImageView)findViewById(R.id.seekbarSubView1);
		subButton2 = (ImageView)findViewById(R.id.seekbarSubView2);
		subButton3 = (ImageView)findViewById(R.id.seekbarSubView3);
		subButton4 = (ImageView)findViewById(R.id.seekbarSubView4);
		addButton1 = (ImageView)findViewById(R.id.seekbarAddView1);
		addButton2 = (ImageView)findViewById(R.id.seekbarAddView2);
		addButton3 = (ImageView)findViewById(R.id.seekbarAddView3);
		addButton4 = (ImageView)findViewById(R.id.seekbarAddView4);
		
		channelSeekBar1.setOnSeekBarChangeListener(this);
        channelSeekBar2.setOnSeekBarChangeListener(this);
        channelSeekBar3.setOnSeekBarChangeListener(this);
        channelSeekBar4.setOnSeekBarChangeListener(this);
		subButton1.setOnClickListener(this);
		subButton2.setOnClickListener(this);
		subButton3.setOnClickListener(this);
		subButton4.setOnClickListener(this);
		addButton1.setOnClickListener(this);
		addButton2.setOnClickListener(this);
		addButton3.setOnClickListener(this);
		addButton4.setOnClickListener(this);
		
		channelPanel = findViewById(R.id.channelPanel);
		sunriseSunsetImage = (ImageView)findViewById(R.id.sunriseSunsetImageView);
		moonlightPanel = findViewById(R.id.moonlightPanel);
	}
	
	public void setMode(boolean isSeawater, int mode) {
		// Out-of-range modes are ignored, leaving the flag, the mode and the current view
		// untouched.
		if (mode < 0 || mode > 5)
			return;
		
		this.isSeawater = isSeawater;
		this.mode = mode;
		
		refreshView();
	}
	
	public void setDuties(int[] values) {
		// Only three values are copied, so duties[3] keeps its value, and values needs at least
		// three entries. Each setProgress that changes a slider feeds onProgressChanged, which
		// rewrites duties and the labels.
		for (int i = 0; i < 3; i++) {
			duties[i] = values[i];
		}
		channelSeekBar1.setProgress(duties[0]);
		channelSeekBar2.setProgress(duties[1]);
		channelSeekBar3.setProgress(duties[2]);
	}
	
	public void refreshView() {
	    // Modes 0 and 4 share this layout and differ only in the image, which also depends on
	    // seawater: 0 gives bg_icon1 or bg_icon3, and 4 gives bg_icon2 or bg_icon4.
	    if (mode == 0) {
	    	channelPanel.setVisibility(View.INVISIBLE);
	    	moonlightPanel.setVisibility(View.GONE);
	    	sunriseSunsetImage.setVisibility(View.VISIBLE);
	    	if (isSeawater) {
	    		sunriseSunsetImage.setBackgroundResource(R.drawable.bg_icon1);
	    	} else {
	    		sunriseSunsetImage.setBackgroundResource(R.drawable.bg_icon3);
	    	}
	    } else if (mode == 4) {
	    	channelPanel.setVisibility(View.INVISIBLE);
	    	moonlightPanel.setVisibility(View.GONE);
	    	sunriseSunsetImage.setVisibility(View.VISIBLE);
	    	if (isSeawater) {
	    		sunriseSunsetImage.setBackgroundResource(R.drawable.bg_icon2);
	    	} else {
	    		sunriseSunsetImage.setBackgroundResource(R.drawable.bg_icon4);
	    	}
	    } else if (mode == 5) {
	    	channelPanel.setVisibility(View.INVISIBLE);
	    	moonlightPanel.setVisibility(View.VISIBLE);
	    	sunriseSunsetImage.setVisibility(View.GONE);
	    	// The moonlight slider starts from the application fade level, not from a schedule
	    	// point.
	    	channelSeekBar4.setProgress(LedApplication.getInstance().getFadeLevel());
	    }else {
	    	channelPanel.setVisibility(View.VISIBLE);
	    	moonlightPanel.setVisibility(View.GONE);
	    	sunriseSunsetImage.setVisibility(View.GONE);
	    	
	        // For modes 1 to 3 the list must hold an entry at index mode; a null list or a null
	        // point leaves the sliders as they were.
	        List<ColorPoint> schedules = LedApplication.getInstance().getSchedules();
	        if (schedules != null) {
	        	ColorPoint colorPoint = schedules.get(mode);
		        if (colorPoint != null) {
		            setDuties(colorPoint.getRgb());
		        }	
	        }
	    }
	    
	    // Drawables are reapplied on every refresh, whatever the mode; in the non-seawater set the
	    // fourth slider reuses the second channel's images.
	    if (isSeawater) {		
			channelSeekBar1.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_haishui_img1));
			channelSeekBar2.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_haishui_img2));
			channelSeekBar3.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_haishui_img3));
			channelSeekBar4.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_haishui_img4));
			channelSeekBar1.setThumb(getResources().getDrawable(R.drawable.seekbar_haishui_thumb1));
			channelSeekBar2.setThumb(getResources().getDrawable(R.drawable.seekbar_haishui_thumb2));
			channelSeekBar3.setThumb(getResources().getDrawable(R.drawable.seekbar_haishui_thumb3));
			channelSeekBar4.setThumb(getResources().getDrawable(R.drawable.seekbar_haishui_thumb4));
		} else {
			channelSeekBar1.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_danshui_img1));
			channelSeekBar2.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_danshui_img2));
			channelSeekBar3.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_danshui_img3));
			channelSeekBar4.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_danshui_img2));
			channelSeekBar1.setThumb(getResources().getDrawable(R.drawable.seekbar_danshui_thumb1));
			channelSeekBar2.setThumb(getResources().getDrawable(R.drawable.seekbar_danshui_thumb2));
			channelSeekBar3.setThumb(getResources().getDrawable(R.drawable.seekbar_danshui_thumb3));
			channelSeekBar4.setThumb(getResources().getDrawable(R.drawable.seekbar_danshui_thumb2));
		}
	}
	
	/**
	 * Returns the live array, not a copy, so later slider or button changes show through in what
	 * the caller holds.
	 */
	public int[] getDuty() { 
		return duties;
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		
		// Steps the channel by one and clamps to 0..100, e.g. plus at 100 stays 100; the slider
		// update then refreshes the label.
		switch (viewId) {
		case R.id.seekbarSubView1:
			duties[0]--;
			if (duties[0] < 0)
				duties[0] = 0;
			channelSeekBar1.setProgress(duties[0]);				
			break;
		case R.id.seekbarSubView2:
			duties[1]--;
			if (duties[1] < 0)
				duties[1] = 0;				
			channelSeekBar2.setProgress(duties[1]);				
			break;
		case R.id.seekbarSubView3:
			duties[2]--;
			if (duties[2] < 0)
				duties[2] = 0;				
			channelSeekBar3.setProgress(duties[2]);					
			break;
		case R.id.seekbarSubView4:
			duties[3]--;
			if (duties[3] < 0)
				duties[3] = 0;				
			channelSeekBar4.setProgress(duties[3]);					
			break;
		case R.id.seekbarAddView1:
			duties[0]++;
			if (duties[0] > 100)
				duties[0] = 100;
			channelSeekBar1.setProgress(duties[0]);				
			break;
		case R.id.seekbarAddView2:
			duties[1]++;
			if (duties[1] > 100)
				duties[1] = 100;			
			channelSeekBar2.setProgress(duties[1]);	
			break;
		case R.id.seekbarAddView3:
			duties[2]++;
			if (duties[2] > 100)
				duties[2] = 100;	
			channelSeekBar3.setProgress(duties[2]);				
			break;
		case R.id.seekbarAddView4:
			duties[3]++;
			if (duties[3] > 100)
				duties[3] = 100;	
			channelSeekBar4.setProgress(duties[3]);				
			break;
		}
		
		// Every step button reports the mode and the same duties array, even when clamping left
		// the value unchanged.
		if (viewId == R.id.seekbarSubView1 
				|| viewId == R.id.seekbarSubView2 
				|| viewId == R.id.seekbarSubView3
				|| viewId == R.id.seekbarAddView1 
				|| viewId == R.id.seekbarAddView2 
				|| viewId == R.id.seekbarAddView3 
				|| viewId == R.id.seekbarSubView4
				|| viewId == R.id.seekbarAddView4) {
			if (listener != null) {
			    listener.onDutyChanged(mode, duties);
			}
		}	
	}
	
	@Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		 // Maps the slider back to its duty slot by reference and rewrites all four labels;
		 // nothing is reported here, so a drag reaches the listener only through
		 // onStopTrackingTouch.
		 if (seekBar == channelSeekBar1) {
			 duties[0] = seekBar.getProgress();		    
		 } else if (seekBar == channelSeekBar2) {
			 duties[1] = seekBar.getProgress();
		 } else if (seekBar == channelSeekBar3) {
			 duties[2] = seekBar.getProgress();
		 } else if (seekBar == channelSeekBar4) {
			 duties[3] = seekBar.getProgress();
		 }
		 valueText1.setText(new StringBuilder().append(duties[0]).append("%").toString());
		 valueText2.setText(new StringBuilder().append(duties[1]).append("%").toString());
		 valueText3.setText(new StringBuilder().append(duties[2]).append("%").toString());
		 valueText4.setText(new StringBuilder().append(duties[3]).append("%").toString());
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Reports once when a drag ends, passing the current mode alongside the array.
		if (listener != null) {
		    listener.onDutyChanged(mode, duties);
		}
	}
	
	public void setOnBrightnessViewListener(OnDutyChangedListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Receives the mode the values belong to and the view's own duties array, which later edits
	 * keep changing.
	 */
	public interface OnDutyChangedListener {
		public void onDutyChanged(int mode, int[] duties);
	}
}

/*
 * Lets the user set three channel percentages through three sliders and six plus/minus buttons,
 * shows them in percent labels and a chart, and reports them to one registered listener. The
 * duties array is the shared state. loadValues seeds it from the application's primary levels,
 * button clicks step it and push it into a slider, and onProgressChanged copies each slider back
 * into it before redrawing. Drags report once on release, while button clicks report at once. The
 * seawater check decides both the slider drawables and how the chart is filled.
 */
package com.raltanor.control.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltanor.control.LedApplication;
import com.raltanor.control.R;
import com.raltanor.control.model.LedDevice;

public class ManualControlView extends FrameLayout implements OnClickListener, SeekBar.OnSeekBarChangeListener{
	private Context context;
	private ImageView subButton1;
	private ImageView subButton2;
	private ImageView subButton3;
	private ImageView addButton1;
	private ImageView addButton2;
	private ImageView addButton3;
	private TextView valueText1;
	private TextView valueText2;
	private TextView valueText3;
	private SeekBar channelSeekBar1;
	private SeekBar channelSeekBar2;
	private SeekBar channelSeekBar3;
	private ManualChartView chart;
	
	/**
	 * Single receiver for value changes; while it is null, changes are shown but not reported.
	 */
	private OnValuesChangedListener listener = null;
	/**
	 * Current percent for each channel, indexed 0 to 2 to match sliders 1 to 3; the buttons keep
	 * each entry within 0 to 100.
	 */
	private int duties[] = new int[3];
		
	public ManualControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }	
	
	private void loadValues() {
		// Copies only the first three primary levels, so the returned array needs at least three
		// entries; when a slider's value changes, onProgressChanged also refreshes its label.
		int[] values = LedApplication.getInstance().getPrimaryLevels();
		for (int i = 0; i < 3; i++) {
			duties[i] = values[i];
		}
		channelSeekBar1.setProgress(duties[0]);
		channelSeekBar2.setProgress(duties[1]);
		channelSeekBar3.setProgress(duties[2]);
		// Redraws the chart directly as well, so it shows the loaded levels even when no slider
		// change event follows.
		updateChart(duties);
	}
	
	private void init(Context context) {
		this.context = context;
		// Inflates into this FrameLayout itself, so every findViewById below searches the inflated
		// children.
		LayoutInflater.from(context).inflate(R.layout.manual_control_view, this);
		
		chart = (ManualChartView)findViewById(R.id.manualChartView);
		String xLabels[] = {"380", "480", "580", "680", "780"};
		String yLabels[] = {"", "0.2", "0.4", "0.6", "0.8", "1.0", "1.2"};
		chart.setAxisLabels(xLabels, yLabels);
		
		valueText1 = (TextView)findViewById(R.id.channelView1);
		valueText2 = (TextView)findViewById(R.id.channelView2);
		valueText3 = (TextView)findViewById(R.id.channelView3);		
		channelSeekBar1 = (SeekBar)findViewById(R.id.seekbar1);		
		channelSeekBar2 = (SeekBar)findViewById(R.id.seekbar2);
		channelSeekBar3 = (SeekBar)findViewById(R.id.seekbar3);
		
		subButton1 = (ImageView)findViewById(R.id.seekbarSubView1);
		subButton2 = (ImageView)findViewById(R.id.seekbarSubView2);
		subButton3 = (ImageView)findViewById(R.id.seekbarSubView3);
		addButton1 = (ImageView)findViewById(R.id.seekbarAddView1);
		addButton2 = (ImageView)findViewById(R.id.seekbarAddView2);
		addButton3 = (ImageView)findViewById(R.id.seekbarAddView3);
		
		channelSeekBar1.setOnSeekBarChangeListener(this);
        channelSeekBar2.setOnSeekBarChangeListener(this);
        channelSeekBar3.setOnSeekBarChangeListener(this);
		subButton1.setOnClickListener(this);
		subButton2.setOnClickListener(this);
		subButton3.setOnClickListener(this);
		addButton1.setOnClickListener(this);
		addButton2.setOnClickListener(this);
		addButton3.setOnClickListener(this);
		
		// The drawable set is picked once here, but updateChart repeats the seawater check on
		// every update, so only the chart follows a later change in device selection.
		if (isSeawaterMode()) {
			channelSeekBar1.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_haishui_img1));
			channelSeekBar2.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_haishui_img2));
			channelSeekBar3.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_haishui_img3));
			channelSeekBar1.setThumb(getResources().getDrawable(R.drawable.seekbar_haishui_thumb1));
			channelSeekBar2.setThumb(getResources().getDrawable(R.drawable.seekbar_haishui_thumb2));
			channelSeekBar3.setThumb(getResources().getDrawable(R.drawable.seekbar_haishui_thumb3));
		} else {
			channelSeekBar1.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_danshui_img1));
			channelSeekBar2.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_danshui_img2));
			channelSeekBar3.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_danshui_img3));
			channelSeekBar1.setThumb(getResources().getDrawable(R.drawable.seekbar_danshui_thumb1));
			channelSeekBar2.setThumb(getResources().getDrawable(R.drawable.seekbar_danshui_thumb2));
			channelSeekBar3.setThumb(getResources().getDrawable(R.drawable.seekbar_danshui_thumb3));
		}
		
		// Runs last because it needs the sliders, listeners and chart wired above.
		loadValues();
	}
	
	private boolean isSeawaterMode() {
		// Defaults to seawater when no device is selected; otherwise the first selected device
		// alone decides, through isSupportedDevice.
		boolean isSeawater = true;
		
	    if (LedApplication.getInstance().selectedDevices.size() > 0) {
	    	LedDevice device = LedApplication.getInstance().selectedDevices.get(0);        
	        isSeawater = LedApplication.getInstance().isSupportedDevice(device);
	    }
	    return isSeawater;
	}	
	
	/**
	 * In seawater mode each duty in percent becomes a 0..1 fraction, e.g. 45 -> 0.45. Otherwise
	 * sum holds the sum of the three fractions: for 60, 30, 90 it is 1.8, so light A gets 0.6 (the
	 * mean), light F gets 0.09, and B to E are zeroed.
	 */
	private void updateChart(int[] duties) {
		// Only lights A to C are set in this branch; D to F are not touched here.
		if (isSeawaterMode()) {
			chart.setLightAProgress((float)duties[0] / 100f);
			chart.setLightBProgress((float)duties[1] / 100f);
			chart.setLightCProgress((float)duties[2] / 100f);
		} else {
			float duty1 = (float)duties[0] / 100f;
			float duty2 = (float)duties[1] / 100f;
			float duty3 = (float)duties[2] / 100f;
			float sum = duty1+duty2+duty3;
			
			chart.setLightAProgress(sum/3f);
			chart.setLightBProgress(0);
			chart.setLightCProgress(0);
			chart.setLightDProgress(0);
			chart.setLightEProgress(0);
			chart.setLightFProgress(sum/20f);
		}
		
		// Requests one redraw after all lights are set, so the chart draws them together.
		chart.invalidate();
	}
	
	/**
	 * Re-reads the primary levels and refreshes sliders and chart without calling the listener.
	 */
	public void reload() {
		loadValues();
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		
		// Each button steps its channel by one and clamps to 0..100, e.g. minus at 0 stays 0;
		// setting the slider then passes through onProgressChanged for the label and chart.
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
		}
		
		// Only the six step buttons report, and they report on every click, even when clamping
		// left the value unchanged.
		if (viewId == R.id.seekbarSubView1 
				|| viewId == R.id.seekbarSubView2 
				|| viewId == R.id.seekbarSubView3
				|| viewId == R.id.seekbarAddView1 
				|| viewId == R.id.seekbarAddView2 
				|| viewId == R.id.seekbarAddView3 ) {
			
			if (listener != null) {
			    listener.onValuesChanged(duties[0], duties[1], duties[2]);
			}
		}		
	}
	
	@Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Finds the channel by comparing slider references, then relabels all three and redraws,
		// whether the change came from a drag, a button or loadValues; the listener is not called
		// here.
		if (seekBar == channelSeekBar1) {
			duties[0] = seekBar.getProgress();		    
		} else if (seekBar == channelSeekBar2) {
		    duties[1] = seekBar.getProgress();
		} else if (seekBar == channelSeekBar3) {
		    duties[2] = seekBar.getProgress();
		}
		valueText1.setText(new StringBuilder().append(duties[0]).append("%").toString());
		valueText2.setText(new StringBuilder().append(duties[1]).append("%").toString());
		valueText3.setText(new StringBuilder().append(duties[2]).append("%").toString());
		updateChart(duties);		
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// A drag reports once, here on release, rather than on every intermediate step.
		if (listener != null) {
		    listener.onValuesChanged(duties[0], duties[1], duties[2]);
		}
	}
	
	public void setOnManualControlViewListener(OnValuesChangedListener listener) {
		this.listener = listener;
	}	
	
	/**
	 * Receives the three channel percents in slider order.
	 */
	public interface OnValuesChangedListener {
		public void onValuesChanged(int val1, int val2, int val3);
	}
}

/*
 * Builds three slide-in popups that edit lighting settings held by the LedApplication singleton:
 * moonlight duty, ramp time, and sunrise or sunset time. Each method inflates a layout, fades in a
 * background view and animates in a main view, and wires NumberPickers that write into this
 * factory's shared fields. OK reads those fields, validates times with isRampValid, stores the
 * result on LedApplication and plays the exit animation, whose end callback dismisses the popup. A
 * rejected time keeps the popup open and posts a PopWindowDataEvent on EventBus instead. The popup
 * is returned unshown, so the caller must display it.
 */
package com.raltanor.control.view;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.PopupWindow;

import com.raltanor.control.LedApplication;
import com.raltanor.control.R;
import com.raltanor.control.bean.eventbus.PopWindowDataEvent;
import com.raltanor.control.dialog.MessageDialog;
import com.raltanor.control.util.CommonUtils;

import org.greenrobot.eventbus.EventBus;

public class PopupWindowFactory
{
	private Context context;
    /**
     * Picker state shared by every popup this factory builds; a second popup opened from the same
     * instance overwrites the values the first one reads when OK is pressed.
     */
    private int totalSeconds;
    private int hour, minute;
    private int dutyValue;
	
    
	public PopupWindowFactory()
	{
		this.context = null;
		totalSeconds = 0;
		hour = 0;
		minute = 0;
		dutyValue = 0;
	}
	
	// Checks whether the ramp (seconds) fits between sunrise and sunset (seconds of the day)
	private boolean isRampValid(int sunrise, int sunset, int ramp)
    {
		// Arguments are seconds of the day, 0 to 86399, and the ramp is the time to fade up after
		// sunrise and down before sunset.
		Log.v("", "kvp ddddddd 33 sunris=" + sunrise + "  sunset=" + sunset + " ramp="+ramp);
        int RAMP_MIN_SECONDS = 30 * 60;
        // Accepted ramps run from 1800 s (0:30) to 14340 s (3:59), which is the most the ramp
        // popup's 0 to 3 hour and 0 to 59 minute pickers can express.
        int RAMP_MAX_SECONDS = (3 * 3600) + (59 * 60);
        if ((ramp < RAMP_MIN_SECONDS) || (ramp > RAMP_MAX_SECONDS)) {
            return false;
        }

        if (sunrise < sunset) {
            // A same-day window must fit a full ramp up and ramp down: sunrise 28800 (08:00) and
            // sunset 61200 (17:00) give 32400 s, so a 3600 s ramp (needing 7200) passes.
            if ((sunset - sunrise) < (ramp * 2)) {
                return false;
            }
        }
        else {
            // Reached when sunrise is at or after sunset, so the light period crosses midnight.
            // Example: sunrise 84600 (23:30), ramp 3600 leaves 1800 s before midnight and 1800 s
            // after, so sunset 7200 gives 7200 - 3600 - 1800 = 1800 and passes.
            if ((sunrise + ramp) > 86400) { // sunrise期间完全通过了23:59:59，到00:00:00
                int secondsRemaining = 86400 - sunrise;
                int secondsInNewDay = ramp - secondsRemaining;
                // 剩下秒数
                int timeRemaining = sunset - ramp - secondsInNewDay;
                if (timeRemaining < 0) {
                    return false;
                }
            }
            else {
                if (sunset < ramp) { // sunset期间会通过00:00:00
                    // Example: sunrise 72000 (20:00), sunset 1800 (00:30), ramp 3600 gives 82800 -
                    // 1800 = 81000 here, then 86400 - 72000 + 1800 = 16200 above 7200 below, so it
                    // passes.
                    int secondsRemaining = 86400 - ramp;
                    int secondsInOldDay = ramp - sunset;
                    int timeRemaining = secondsRemaining - secondsInOldDay;
                    if (timeRemaining < 0) {
                        return false;
                    }

                    // 计算是否有足够的空间容纳上升时间？
                    if ((86400 - sunrise + sunset) <= (ramp * 2)) {
                        return false;
                    }
                }
                else { // sunrise和sunset都在正常一天之内
                	// In this branch sunrise is never below sunset, so this rejects only equal
                	// sunrise and sunset times.
                	if ((sunrise - sunset) <= 0) {
                		return false;
                	}
                	
                }
            }
        }

        return true;
    }
	
	/**
	 * Subscribers to PopWindowDataEvent on the default bus decide what to show for the given
	 * function code.
	 */
	private void postPopWindowEvent(int function) {
		PopWindowDataEvent dataEvent = new PopWindowDataEvent();
		dataEvent.setFunction(function);
		EventBus.getDefault().post(dataEvent);
	}
	
	/**
	 * The dialog's left button only dismisses it; the dialog is captured as final so the listener
	 * can reach it.
	 */
	public static void showMessageDialog(Context context, String title, String content) {
		final MessageDialog dialog = new MessageDialog(context, title, content);
		dialog.setLeftListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
		dialog.show();
    }
	
    /**
     * The duty picker runs 0 to 100 and starts at dutyInBase100; OK passes the chosen value to
     * setFadeLevel, while Cancel only closes.
     */
    public PopupWindow createMoonlightPopup(Context context, int dutyInBase100)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.moonlight_pop_window, null);
		// The final true makes the popup focusable so the pickers and buttons receive touches.
		final PopupWindow popup = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		final View backgroundView = view.findViewById(R.id.backgroundView);
		final View mainView = view.findViewById(R.id.mainView);
		final AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f);
        final AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
        final Animation enterAnimation = AnimationUtils.loadAnimation(context, R.anim.popup_view_enter);
        final Animation exitAnimation = AnimationUtils.loadAnimation(context, R.anim.popup_view_exit);
        alphaIn.setDuration(400L);
        alphaOut.setDuration(400L);
        enterAnimation.setDuration(400L);
        exitAnimation.setDuration(400L);
        // Dismissing only when the 400 ms exit animation ends lets the slide-out play; dismissing
        // in the click handler would cut it off.
        exitAnimation.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				popup.dismiss();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		// Seeded here because NumberPicker.setValue does not call the change listener, so OK
		// without scrolling must still see the starting value.
		dutyValue = dutyInBase100;
		NumberPicker dutyPicker = (NumberPicker) view.findViewById(R.id.dutyPicker);
		dutyPicker.setClickable(false);
		dutyPicker.clearFocus();
		dutyPicker.setMinValue(0);
		dutyPicker.setMaxValue(100);
		dutyPicker.setValue(dutyValue);
		dutyPicker.setOnValueChangedListener(new OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				dutyValue = newVal;
			}
		});
		Button okButton = (Button) view.findViewById(R.id.okButton);
		Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
		okButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.v("PopupWindowView", "moonlight = " + dutyValue);
				LedApplication.getInstance().setFadeLevel(dutyValue);
				backgroundView.startAnimation(alphaOut);
				mainView.startAnimation(exitAnimation);
			}
		});
		cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				backgroundView.startAnimation(alphaOut);
				mainView.startAnimation(exitAnimation);
			}
		});
		backgroundView.startAnimation(alphaIn);
        mainView.startAnimation(enterAnimation);
        return popup;
	}
    
	/**
	 * Edits the ramp length in seconds, split into hour and minute pickers, and checks it against
	 * the current dawn and dusk times before storing it.
	 */
	public PopupWindow createRampTimePopup(Context context, int timeStepInSec)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.ramp_time_pop_window, null);
		final PopupWindow popup = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		final View backgroundView = view.findViewById(R.id.backgroundView);
		final View mainView = view.findViewById(R.id.mainView);
		final AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f);
        final AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
        final Animation enterAnimation = AnimationUtils.loadAnimation(context, R.anim.popup_view_enter);
        final Animation exitAnimation = AnimationUtils.loadAnimation(context, R.anim.popup_view_exit);
        alphaIn.setDuration(400L);
        alphaOut.setDuration(400L);
        enterAnimation.setDuration(400L);
        exitAnimation.setDuration(400L);
        exitAnimation.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				popup.dismiss();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		hour = CommonUtils.getHours(timeStepInSec);
		minute = CommonUtils.getMinutes(timeStepInSec);
		NumberPicker hourPicker = (NumberPicker) view.findViewById(R.id.hourPicker);
		hourPicker.setClickable(false);
		hourPicker.clearFocus();
		hourPicker.setMinValue(0);
		// Hours stop at 3 to match the 3:59 upper ramp limit in isRampValid.
		hourPicker.setMaxValue(3);
		hourPicker.setValue(hour);
		hourPicker.setOnValueChangedListener(new OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				hour = newVal;
			}
		});
		NumberPicker minutePicker = (NumberPicker) view.findViewById(R.id.minPicker);
		minutePicker.setClickable(false);
		minutePicker.clearFocus();
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);
		minutePicker.setValue(minute);
		minutePicker.setOnValueChangedListener(new OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				minute = newVal;
			}
		});
		Button okButton = (Button) view.findViewById(R.id.okButton);
		Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
		okButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Example: 1 hour 30 minutes gives 5400 s, checked against the stored dawn and
				// dusk.
				int new_ramptime = (hour * 60 * 60) + (minute * 60);
		        Log.v("PopupWindowView", "ramptime = " + new_ramptime);
		        boolean valid = isRampValid(LedApplication.getInstance().getDawnTime(),
		        			                LedApplication.getInstance().getDuskTime(),
		        			                new_ramptime);
	            if (valid) {
	            	LedApplication.getInstance().setTimeStep(new_ramptime);
	                backgroundView.startAnimation(alphaOut);
                    mainView.startAnimation(exitAnimation);
	            } else {
	            	// On rejection the popup stays open so the user can pick another value.
	            	postPopWindowEvent(PopWindowDataEvent.FUNC_RAMP_TIME_WARNING);
	            }
			}
		});
		cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				backgroundView.startAnimation(alphaOut);
				mainView.startAnimation(exitAnimation);
			}
		});
		backgroundView.startAnimation(alphaIn);
        mainView.startAnimation(enterAnimation);
        return popup;
	}
	
	/**
	 * isSunset picks which bound of the light period is edited; the other bound and the ramp are
	 * read from LedApplication at OK time.
	 */
	public PopupWindow createSunriseSunsetPopup(Context context, boolean isSunset, int timeInSec)
	{
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.sunrise_sunset_pop_window, null);
		final PopupWindow popup = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		final View backgroundView = view.findViewById(R.id.backgroundView);
		final View mainView = view.findViewById(R.id.mainView);
		final AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f);
        final AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
        final Animation enterAnimation = AnimationUtils.loadAnimation(context, R.anim.popup_view_enter);
        final Animation exitAnimation = AnimationUtils.loadAnimation(context, R.anim.popup_view_exit);
        alphaIn.setDuration(400L);
        alphaOut.setDuration(400L);
        enterAnimation.setDuration(400L);
        exitAnimation.setDuration(400L);
        exitAnimation.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				popup.dismiss();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		hour = CommonUtils.getHours(timeInSec);
		minute = CommonUtils.getMinutes(timeInSec);
		// Seeded with the full value so an unchanged OK keeps any leftover seconds; once a picker
		// moves, totalSeconds is rebuilt from whole minutes and those seconds drop.
		totalSeconds = timeInSec;
		NumberPicker hourPicker = (NumberPicker) view.findViewById(R.id.hourPicker);
		hourPicker.setClickable(false);
		hourPicker.clearFocus();
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		hourPicker.setValue(hour);
		hourPicker.setOnValueChangedListener(new OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				hour = newVal;
				// Recomputed from both fields because either picker may change last.
				totalSeconds = (hour * 60 * 60) + (minute * 60);
			}
		});
		NumberPicker minutePicker = (NumberPicker) view.findViewById(R.id.minPicker);
		minutePicker.setClickable(false);
		minutePicker.clearFocus();
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);
		minutePicker.setValue(minute);
		minutePicker.setOnValueChangedListener(new OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				minute = newVal;
				totalSeconds = (hour * 60 * 60) + (minute * 60);
			}
		});
		Button okButton = (Button) view.findViewById(R.id.okButton);
		Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {                
                boolean valid = false;
                Log.v("PopupWindowView", "isSunset = " + isSunset +
                		" mSeconds = " + totalSeconds +
                		", sunrise = " + LedApplication.getInstance().getDawnTime() +
                		", sunset = " + LedApplication.getInstance().getDuskTime());
                // The edited time replaces one bound while the other comes from the stored
                // settings. Example: setting sunset to 18:00 gives 64800, which with dawn 28800
                // and ramp 3600 passes.
                if (isSunset) {
                    valid = isRampValid(LedApplication.getInstance().getDawnTime(),
                    		            totalSeconds,
                    		            LedApplication.getInstance().getTimeStep());
                }
                else {
                    valid = isRampValid(totalSeconds,
                    		            LedApplication.getInstance().getDuskTime(),
                    		            LedApplication.getInstance().getTimeStep());
                }
                
                if (valid) {
                    if (isSunset) {
                    	LedApplication.getInstance().setDuskTime(totalSeconds);
                    } else {
                    	LedApplication.getInstance().setDawnTime(totalSeconds);
                    }
                    
                    backgroundView.startAnimation(alphaOut);
                    mainView.startAnimation(exitAnimation);
                }
                else
                {
                	postPopWindowEvent(PopWindowDataEvent.FUNC_SUNRISE_SUNSET_WARNING);
                }
            }
		});
		cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				backgroundView.startAnimation(alphaOut);
				mainView.startAnimation(exitAnimation);
			}
		});
		backgroundView.startAnimation(alphaIn);
        mainView.startAnimation(enterAnimation);
        return popup;
	}    
}

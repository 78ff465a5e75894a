/*
 * Steps a float from a start value to an end value over a fixed number of frames on the Handler's
 * thread, reporting each step through FrameListener.onFrame and the end through onFinish. start()
 * resets the frame index and posts frameRunnable after startDelay. Each run advances the index,
 * computes the value with the chosen easing and reposts itself after frameDelay, until the index
 * passes frameCount. stop() clears the running flag and drops any pending post. In repeat mode the
 * index wraps back to 1, so onFinish never fires and only stop() ends it.
 */
package com.raltanor.control.view;

import android.content.Context;
import android.os.Handler;

public class FrameAnimator
{
    public interface FrameListener
    {
        void onFinish(float value);
        void onFrame(float value);
    }
    
	private Context context;
	private long startDelay;
	private long frameDelay;
	private int frameCount;
	private float startValue;
	private float endValue;
	private float currentValue;
	private boolean repeatMode;
	private int easingType;
	private boolean running;
	private FrameListener listener;
	private Handler handler;
	
	
	public FrameAnimator()
	{
		context = null;
		startDelay = 0L;
		frameDelay = 15L;
		frameCount = 8;
		startValue = 0.0f;
		endValue = 1.0f;
		currentValue = 0.0f;
		repeatMode = false;
		easingType = 0;
		running = false;
		listener = null;
		// new Handler() binds to the calling thread's Looper, so the animator must be built on a
		// thread that has one, and every frame then runs on that thread.
		handler = new Handler();
		frameIndex = 0;
	}
	
	public void stop()
	{
		running = false;
		handler.removeCallbacks(frameRunnable);
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public void setFrameCount(int count)
	{
		frameCount = count;
	}
	
	public void setListener(FrameListener l)
	{
		listener = l;
	}
	
	public void start()
	{
		if (isRunning()) {
			stop();
		}
		running = true;
		frameIndex = 0;
		currentValue = startValue;
		// Removing before posting keeps at most one pending frameRunnable, so a restart never runs
		// two frame chains at once.
		handler.removeCallbacks(frameRunnable);
		handler.postDelayed(frameRunnable, startDelay);
	}
	
    private static double degreesToRadians(double degrees) {
        return degrees / 180.0d * Math.PI;
    }

	private int  frameIndex;
	private Runnable  frameRunnable = new Runnable()
	{		
		@Override
		public void run()
		{
			System.out.println("sgs.ValueAnimatorEx.run : mFrameIndex=" + frameIndex + ", mFrameCount=" + frameCount + ", mRepeatMode=" + repeatMode);
			if(!running)return;
			frameIndex++;
			// With repeat on, frame frameCount+1 becomes frame 1, so each new cycle starts one
			// step past startValue rather than at it.
			if(repeatMode && frameIndex > frameCount){
				frameIndex = 1;
			}
			if(frameIndex <= frameCount){
				// easing 1: linear rounded to whole percent, 2: sine ease-out rounded to whole percent, else linear
				float v = 0f;
				if(easingType == 1){
					// Frame 3 of 8 from 0 to 1 gives 0.375, which is cut to 37, so 0.37.
					int percent = (int) ((startValue + 1f*frameIndex/frameCount*(endValue - startValue))*100);
					v = 1f*percent/100;
				}else if(easingType == 2){
					// The angle uses integer division before sin: frame 3 of 8 gives 270/8 = 33
					// degrees, sin is about 0.545, so 0 to 1 yields 0.54.
					float s = (float) Math.sin(degreesToRadians(90*frameIndex/frameCount));
					int percent = (int) ((startValue + s*(endValue - startValue))*100);
					v = 1f*percent/100;
				}else {
					v = startValue + 1f*frameIndex/frameCount*(endValue - startValue);
				}
				listener.onFrame(v);
				handler.postDelayed(frameRunnable, frameDelay);
			}else {
				// onFinish receives endValue itself, not the last value passed to onFrame.
				listener.onFinish(endValue);
				handler.removeCallbacks(frameRunnable);
				running = false;
			}
		}
	};
}

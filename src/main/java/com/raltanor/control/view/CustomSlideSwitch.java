/*
 * Draws a custom on/off switch from stacked layers: a gray base, a green layer whose alpha follows
 * the slide, a white disc that scales in and out while the switch is off, and a ball that slides
 * between startX and endX. onTouchEvent turns taps and horizontal drags into 8-frame FrameAnimator
 * runs; the slide and the white disc each have their own animator and are chained through one-shot
 * SetModeListener and WhiteLayerListener callbacks. Status changes reach the StatusListener
 * through handler message 291, 250 ms after the gesture ends.
 */
package com.raltanor.control.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.raltanor.control.R;

public class CustomSlideSwitch extends FrameLayout {
	private int width = 0;
	private int height = 0;
	private int startX = 0;
	private int endX = 0;
	private int touchSlop = 0;
	
	private LayoutInflater inflater = null;
	private ViewGroup rootView = null;
	private View grayLayer = null;//背景 灰色底图
	private View whiteLayer = null;//背景 白色 圆
	private View greenLayer = null;//背景 绿色底图
	private View ballLayer = null;//白色按钮
	private View mainLayout = null;
	
	private boolean status = false;
	/**
	 * The status last set or announced; on touch up it is compared with status so that only real
	 * changes are reported.
	 */
	private boolean lastStatus = false;
	private boolean enabled = true;
	
	private FrameAnimator animator = null;
	private FrameAnimator whiteAnimator = null;
	
	private int downX = 0;
	private int downY = 0;
	private int lastX = 0;
	private int lastY = 0;
	private int deltaX = 0;
	private int deltaY = 0;
	private boolean moved = false;
	/**
	 * Horizontal travel summed during a drag; reset on touch down and each time a drag flips the
	 * switch.
	 */
	private int accumulatedDx = 0;
	
	private SetModeListener setModeListener = null;
	private WhiteLayerListener whiteLayerListener = null;
	private StatusListener statusListener = null;
	
	public CustomSlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initSizes();
	}
	
	public static int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int)(dp * scale);
	}
	
	/**
	 * All sizes are dp converted with the screen density; at density 2.0 the view is 142 by 74 px,
	 * the ball travels 68 px and the touch slop is 10 px.
	 */
	private void initSizes() {
		width = dpToPx(getContext(), 71);
		height =dpToPx(getContext(), 37);
		startX = 0;
		endX = dpToPx(getContext(), 34);
		touchSlop = dpToPx(getContext(), 5);
		animator = new FrameAnimator();
		whiteAnimator = new FrameAnimator();
	}
	
	/**
	 * With animate true, status becomes target at once and the ball and green alpha are driven
	 * over 8 frames; with false, a running slide is stopped, its pending listener fired, and the
	 * layers snap to match the current status field rather than target.
	 */
	private void animateSwitch(boolean animate, final boolean target) {
		if (animate) {
			status = target;
			greenLayer.setVisibility(VISIBLE);

			if (animator == null) {
				animator = new FrameAnimator();
			}
			
			if (animator.isRunning()) {
				animator.stop();
			}
			
			animator.setFrameCount(8);
			animator.setListener(new FrameAnimator.FrameListener() {
				public void onFrame(float progress) {
					// Progress runs from 0 to 1 either way, so turning off reverses it; progress
					// 0.25 toward off becomes 0.75, placing the ball at 51 px when endX is 68 and
					// setting green alpha to 0.75.
					progress = target ? progress : (1 - progress);
					int x = (int)(startX + (endX - startX) * progress);
					ballLayer.setTranslationX(x);
					greenLayer.setAlpha(progress);
				}
				public void onFinish(float progress) {
					if (setModeListener != null) {
						setModeListener.onSetModeFinished(target);
						// The listener is cleared after one call, so each chained step has to be
						// registered again.
						setModeListener = null;
					}
				}
			});
			
			animator.start();
			
		} else {
			if (animator.isRunning()) {
				animator.stop();
				if (setModeListener != null) {
					setModeListener.onSetModeFinished(target);
					setModeListener = null;
				}
			}
			
			if (status) {
				whiteLayer.setVisibility(GONE);
				whiteLayer.setScaleX(1.0f);
				whiteLayer.setScaleY(1.0f);
				greenLayer.setVisibility(VISIBLE);
				greenLayer.setAlpha(1.0f);
				ballLayer.setTranslationX(endX);
			} else {
				whiteLayer.setVisibility(VISIBLE);
				whiteLayer.setScaleX(1.0f);
				whiteLayer.setScaleY(1.0f);
				greenLayer.setVisibility(GONE);
				greenLayer.setAlpha(1.0f);
				ballLayer.setTranslationX(startX);
			}
		}
	}
	
	private void animateWhiteLayer(final boolean show) {
		whiteLayer.setVisibility(VISIBLE);
		
		if (whiteAnimator == null) {
			whiteAnimator = new FrameAnimator();
		}
		
		if (whiteAnimator.isRunning()) {
			whiteAnimator.stop();
		}
		
		whiteAnimator.setFrameCount(8);
		whiteAnimator.setListener(new FrameAnimator.FrameListener() {
			public void onFrame(float progress) {
				// Hiding runs the scale from 1 down to 0, and the layer is set GONE only in
				// onFinish, after the last frame.
				progress = show ? progress : (1 - progress);
				whiteLayer.setScaleX(progress);
				whiteLayer.setScaleY(progress);
			}
			public void onFinish(float progress) {
				if (!show) {
					whiteLayer.setVisibility(GONE);
				}
				
				if (whiteLayerListener != null) {
					whiteLayerListener.onWhiteLayerFinished(show);
					whiteLayerListener = null;
				}
			}
		});
		
		whiteAnimator.start();
	}
	
	private void setOnSetModeFinishedListener(SetModeListener listener) {
		setModeListener = listener;
	}
	
	private void setOnShowWhiteLayerFinishedListener(WhiteLayerListener listener) {
		whiteLayerListener = listener;
	}
	
	public void setOnStatusChangedListener(StatusListener listener) {
		statusListener = listener;
	}
	
	public boolean getEnabled() {
		return enabled;
	}
	
	public boolean getStatus() {
		return status;
	}
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inner layout is inflated and added here rather than in the constructor, and
		// setStatus at the end needs the layer views found here.
		rootView = (ViewGroup) inflater.inflate(R.layout.custom_slide_switch, this, false);
		addView(rootView);
		
		mainLayout = rootView.findViewById(R.id.mainLayout);
		grayLayer = rootView.findViewById(R.id.gray_layer);
		whiteLayer = rootView.findViewById(R.id.white_layer);
		greenLayer = rootView.findViewById(R.id.green_layer);
		ballLayer = rootView.findViewById(R.id.qiuqiu_layer);
		
		setStatus(status);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored, so the view is always measured at its fixed dp
		// size.
		int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		super.onMeasure(w, h);
		setMeasuredDimension(width, height);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		if (!enabled) {
			return true;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			lastX = x;
			lastY = y;
			moved = false;
			accumulatedDx = 0;

			// Pressing an off switch starts shrinking the white disc; touch up either grows it
			// again or chains its regrowth after the slide.
			if (!status) {
				animateWhiteLayer(false);
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			deltaX = x - lastX;
			deltaY = y - lastY;
			lastX = x;
			lastY = y;
			accumulatedDx += deltaX;
			
			if (!moved) {
				// lastY equals y at this point, so both axes are measured from the down point; a
				// move of at least touchSlop on either axis makes the gesture a drag, and it can
				// no longer act as a tap.
				if (Math.abs(x - downX) >= touchSlop || Math.abs(lastY - downY) >= touchSlop) {
					moved = true;
				}
			}
			
			if (moved) {
				if (status) {
					// Half the ball's travel flips the switch; with endX at 68 px, a 34 px drag
					// left turns it off and a 34 px drag right turns it on.
					if (accumulatedDx <= -endX / 2) {
						animateSwitch(true, false);
						accumulatedDx = 0;
					}
				} else {
					if (accumulatedDx >= endX / 2) {
						animateSwitch(true, true);
						accumulatedDx = 0;
					}
				}
			}
			
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			
			if (moved) {
				if (!status) {
					animateWhiteLayer(true);
				}
			} else {
				status = !status;
				
				// If the white disc is still shrinking from the down event, the slide waits until
				// that finishes; when turning off, the disc grows back only after the ball has
				// slid home.
				if (whiteAnimator.isRunning()) {
					// 切换滚动条的状态
					setOnShowWhiteLayerFinishedListener(new WhiteLayerListener() {
						public void onWhiteLayerFinished(boolean shown) {
							animateSwitch(true, status);
							if (!status) {
								setOnSetModeFinishedListener(new SetModeListener () {
									public void onSetModeFinished(boolean targetStatus) {
										// 显示白色图标
										animateWhiteLayer(true);
									}
								});
							}
						}
					});
				} else {
					// 切换滚动条的状态
					animateSwitch(true, status);
					if (!status) {
						setOnSetModeFinishedListener(new SetModeListener () {
							public void onSetModeFinished(boolean targetStatus) {
								// 显示白色图标
								animateWhiteLayer(true);
							}
						});
					}
				}
				
			}
			
			if (lastStatus != status) {
				lastStatus = status;
				// 291: notify the status listener
				handler.sendEmptyMessageDelayed(291, 250);
			}
			break;
		}
		
		super.onTouchEvent(event);
		return true;
	}
	
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 291) {
				if (statusListener != null) {
					statusListener.onStatusChanged(CustomSlideSwitch.this, status);
				}
			}
		}
	};
	
	public void setBackground(int resid) {
		
	}
	
	@Override
	public void setEnabled(boolean enable) {
		enabled = enable;
	}
	
	public void setSlideBar(int resid) {
		
	}
	
	public void setStatus(boolean s) {
		status = s;
		lastStatus = s;
		animateSwitch(false, status);
	}
	
	@Override
	public void setVisibility(int visibility) {
		mainLayout.setVisibility(visibility);
	}
	
	public interface SetModeListener {
		public void onSetModeFinished(boolean targetStatus);
	}
	
	public interface WhiteLayerListener {
		public void onWhiteLayerFinished(boolean shown);
	}
	
	public interface StatusListener {
		public void onStatusChanged(View view, boolean status);
	}
}

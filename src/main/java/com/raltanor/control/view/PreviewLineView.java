package com.raltanor.control.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.raltanor.control.util.CommonUtils;

/**
 * Draws a single vertical red line, the cursor, from bottomY to topY. The bounds are set in
 * onMeasure.
 */
public class PreviewLineView extends View {
	private Context context;
	private int width;
	private int height;
	private int padding = 40;
	private Paint linePaint = new Paint();
	private Paint textPaint = new Paint();
	
	private int startX = 0;
	private int endX = 0;
	private int topY = 0;
	private int bottomY = 0;
	
	private int cursorX = 0;
	
	public PreviewLineView(Context context, AttributeSet attrs) {		
        super(context, attrs);
        init(context, attrs, 0);     
    }
    
    private int dpToPx(float value) {
    	return CommonUtils.dpToPx(context, value);
    }
    
    private void init(Context context, AttributeSet attrs, int defStyle) {
    	this.context = context;
    	
    	// This overrides the 40 set at declaration and runs before onMeasure reads padding.
    	padding = dpToPx(20);
    	
    	linePaint.setColor(Color.RED);
    	linePaint.setStrokeWidth(dpToPx(1));
    	linePaint.setAntiAlias(true);
    	
    	textPaint.setColor(Color.BLUE);
    	textPaint.setStrokeWidth(dpToPx(1));
    	textPaint.setTextSize(dpToPx(13));
    	textPaint.setAntiAlias(true);
    	
    }
    
    public void updateCursor(long elapsedMs) {
    	// Maps the time onto the span between startX and endX, whose full width is 48000 ms
    	float pxPerMs = (endX - startX)*1.0f/48000f;
    	
    	// Example: startX 100 and endX 580 give 480/48000 = 0.01 px per ms, so elapsedMs 24000
    	// puts the cursor at 340. Values above 48000 are not clamped and land right of endX.
    	// Before the first measure both ends are 0, so the cursor stays at 0.
    	cursorX = startX + (int)((double)pxPerMs*elapsedMs);
    	invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        canvas.drawLine(cursorX, bottomY, cursorX, topY, linePaint);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        
        // Leaves room on the left for a "100%" label at the 13dp text size.
        startX = padding + (int)(textPaint.measureText("100%"));
    	endX = width - padding;
    	topY = padding;
    	bottomY = height - padding;
    }	
}

/*
 * A slider made of an inflated background image and a foreground image, where the foreground's
 * height or width is the background's size scaled by value over max. Touches on the background
 * turn the finger position into a value, snap it to stepwidth, clamp it to min and max, resize the
 * foreground and notify listeners. Resizing waits until the view has a size; a pending flag makes
 * onWindowFocusChanged retry it.
 */
package com.britevio.f2fpoker.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.britevio.f2fpoker2.R;

import java.util.LinkedList;

public class PokerSlider extends RelativeLayout implements View.OnTouchListener {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
	
	private ImageView background;
	private ImageView foreground;
	
	private int min, max;
	private int value;
	private int orientation;
	private int stepwidth;
	
	private LinkedList<ValueChangedListener> valueChangedListeners = new LinkedList<PokerSlider.ValueChangedListener>();
	
	private boolean pendingSliderUpdate = false;
	
	public PokerSlider(Context context) {
		this(context, null);
	}
	
	public PokerSlider(Context context, AttributeSet attrs){
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PokerSlider, 0, 0);
		
		// Orientation is fixed once the layout is inflated.
		min = a.getInt(R.styleable.PokerSlider_min, 0);
		// Attributes missing from the layout fall back to min 0, max 0, vertical orientation and a
		// step of 1.
		max = a.getInt(R.styleable.PokerSlider_max, 0);
		orientation = a.getInt(R.styleable.PokerSlider_orientation, VERTICAL);
		stepwidth = a.getInt(R.styleable.PokerSlider_stepwidth, 1);
		
		a.recycle();
		
		if(orientation == VERTICAL){
			((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.poker_slider_vertical, this, true);
		}else{
			((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.poker_slider_horizontal, this, true);
		}
		
		// Both layouts must provide these two ids. Only the background takes touch input; the
		// foreground is just resized.
		background = this.findViewById(R.id.ps_background);
		foreground = this.findViewById(R.id.ps_foreground);
		
		background.setOnTouchListener(this);
	}

	public PokerSlider(Context context, AttributeSet attrs, int defStyle){
		this(context, attrs);
		
	}
	
	public int getStepwidth() {
		return stepwidth;
	}

	public void setStepwidth(int stepwidth) {
		this.stepwidth = stepwidth;
	}

	public int getMin() {
		return min;
	}

	/**
	 * Pulls value and then max up so neither falls below the new min. Listeners hear only when
	 * value was changed.
	 */
	public void setMin(int min) {
		this.min = min;
		
		if(value < min){
			value = min;
			
			notifyListeners();
		}
		if(max < min){
			max = min;
		}
		
		updateSliderPosition();
	}

	public int getMax() {
		return max;
	}
	
	public int getValue(){
		return value;
	}

	/**
	 * Mirror of setMin: value and then min are lowered so neither exceeds the new max.
	 */
	public void setMax(int max) {
		this.max = max;

		if(value > max){
			value = max;
			
			notifyListeners();
		}
		if(min > max){
			min = max;
		}
		
		updateSliderPosition();
	}
	
	/**
	 * Applies value without clamping to min, max or stepwidth, and always notifies.
	 */
	public void setValue(int value){
		this.value = value;
		
		updateSliderPosition();
		
		notifyListeners();
	}
	
	private void updateSliderPosition(){
		if(getWidth() != 0 && getHeight() != 0){
			pendingSliderUpdate = false;
			
			if(orientation == VERTICAL){
				// Example: background height 200, max 100 and value 25 give a foreground 50 px
				// tall.
				int sliderHeight = (int) (((double)background.getHeight() / max) * value);

				ViewGroup.LayoutParams params = foreground.getLayoutParams();
				params.height = sliderHeight;

				foreground.setLayoutParams(params);
			}else{
				int sliderWidth = (int) (((double)background.getWidth() / max) * value);

				ViewGroup.LayoutParams params = foreground.getLayoutParams();
				params.width = sliderWidth;

				foreground.setLayoutParams(params);
			}
		}else{
			// not measured yet, retry once the window has focus
			pendingSliderUpdate = true;
		}
	}
	
	private void notifyListeners(){
		for(ValueChangedListener listener : valueChangedListeners){
			listener.onValueChanged(value);
		}
	}
	
	public void addValueChangedListener(ValueChangedListener listener){
		if(!valueChangedListeners.contains(listener)){
			valueChangedListeners.add(listener);
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		float eventY = event.getY();
		float eventX = event.getX();
		
		int fullRange;
		int touchRange;
		
		if(orientation == VERTICAL){
			fullRange = view.getHeight();
			
			if(eventY < 0){
				eventY = 0;
			}
			if(eventY > fullRange){
				eventY = fullRange;
			}

			// Vertical sliders count from the bottom, so y 50 on a 200 px view gives 150.
			touchRange = (int) (fullRange - eventY);

			// Touches below the pixel position of min are lifted to it.
			int minHeight = (int) ((double)view.getHeight() / max * min);
			
			if(touchRange < minHeight){
				touchRange = minHeight;
			}
		}else{
			fullRange = view.getWidth();
			
			if(eventX < 0){
				eventX = 0;
			}
			if(eventX > fullRange){
				eventX = fullRange;
			}
			
			touchRange = (int) (eventX);

			int minWidth = (int) ((double)view.getWidth() / max * min);
			
			if(touchRange < minWidth){
				touchRange = minWidth;
			}
		}

		// Example: max 100, range 200 and touchRange 150 give 75.
		int valueNoSteps = (int) Math.round(((double)max / (fullRange)) * (touchRange));
		
		// round to the nearest step
		if(valueNoSteps % stepwidth != 0){
			int stepDiff = valueNoSteps % stepwidth;
			
			// With step 20, 75 leaves 15 > 10 and rounds up to 80, while 65 leaves 5 and rounds
			// down to 60. An exact half rounds down.
			if(stepDiff > stepwidth / 2){
				value = stepwidth - stepDiff + valueNoSteps;
			}else{
				value = valueNoSteps - stepDiff;
			}
		}else{
			value = valueNoSteps;
		}
		
		// Keeps min when it is not a step multiple: with min 10 and step 20, 0 becomes 10.
		if(value < min){
			value = min;
		}
		
		// A value whose next step would pass max becomes max. With max 90 and step 20, 80 becomes
		// 90, while with max 100 a value of 80 stays.
		if(value + stepwidth > max){
			value = max;
		}
		
		updateSliderPosition();
		
		notifyListeners();
		
		// Consuming the event keeps the move events of the drag coming to this listener.
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		
		if(pendingSliderUpdate){
			updateSliderPosition();
		}
	}
	
	public interface ValueChangedListener {
		public void onValueChanged(int value);
	}
	
}

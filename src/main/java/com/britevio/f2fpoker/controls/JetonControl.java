/*
 * Shows a row of up to five poker chip buttons, with values from JetonValueHelper, on a shallow
 * arc along the bottom of the control, and reports the value of a tapped chip to registered
 * listeners. Each of the four range setters rebuilds every chip through addJetons. addJetons then
 * sizes and places the chips in recalculateChildPositions. If the view has no size yet, placement
 * waits for the next dispatchDraw. A click reads the chip's value from its tag and passes it to
 * every listener. An optional IAnimationPlayer receives look-alike copies of chips for drag and
 * fly animations.
 */
package com.britevio.f2fpoker.controls;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.britevio.f2fpoker.core.JetonValueHelper;
import com.britevio.f2fpoker.uiinterfaces.IAnimationPlayer;
import com.britevio.f2fpoker2.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class JetonControl extends RelativeLayout implements View.OnClickListener {

	private LinkedList<JetonActivatedListener> listeners = new LinkedList<JetonActivatedListener>();
	
	private IAnimationPlayer animationPlayer = null;
	
	/**
	 * smallestJeton and biggestJeton bound the values requested from JetonValueHelper. min and max
	 * only decide which of those chips are visible.
	 */
	private int smallestJeton = 5;
	private int biggestJeton = 100;
	
	private int min = smallestJeton;
	private int max = biggestJeton;
	
	private boolean positioningPending = false;
	
	private List<Drawable> backgrounds = new ArrayList<Drawable>();
	private float spacing = 0.0f;
	private float jetonWidth = 0.0f;
	
	private View currentJeton = null;
	
	/**
	 * Bottom margin for each of the five slots, as a fraction of control height. The middle slot
	 * sits lowest and the outer slots highest, which forms the arc. Entry 0 is the largest lift,
	 * so it is also reserved as headroom when chip size is computed.
	 */
	private static final double[] bottomSpacing = {0.144, 0.04, 0.0, 0.04, 0.144};

	/**
	 * Text color per slot, indexed together with backgrounds. Both hold five entries, which caps
	 * the row at five chips.
	 */
	private static final int[] jetonColors = {
		0xFF81694C,
		0xFFB33314,
		0xFF3C4881,
		0xFF413630,
		0xFF7B0587,
	};
	
	public JetonControl(Context context) {
		this(context, null);
	}
	
	public JetonControl(Context context, AttributeSet attrs){
		super(context, attrs);
		
		setWillNotDraw(false);
		
		backgrounds.add(getContext().getResources().getDrawable(R.drawable.jeton_1));
		backgrounds.add(getContext().getResources().getDrawable(R.drawable.jeton_2));
		backgrounds.add(getContext().getResources().getDrawable(R.drawable.jeton_3));
		backgrounds.add(getContext().getResources().getDrawable(R.drawable.jeton_4));
		backgrounds.add(getContext().getResources().getDrawable(R.drawable.jeton_5));
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JetonControl, 0,0);

		// An attribute of the wrong type throws here. The exception is swallowed, so that field
		// keeps its earlier value.
		try{
			// The gap between chips and the chip width are both fractions of the control width,
			// applied in recalculateChildPositions.
			spacing = a.getFraction(R.styleable.JetonControl_spacing, 1, 1, 1.0f);
			jetonWidth = a.getFraction(R.styleable.JetonControl_jetonWidth, 1, 1, 1.0f);
		}catch(Exception e){}
		
		a.recycle();

		addJetons();
	}

	public JetonControl(Context context, AttributeSet attrs, int defStyle){
		this(context, attrs);
		
	}
	
	public void registerListener(JetonActivatedListener listener){
		if(!listeners.contains(listener)){
			listeners.add(listener);
		}
	}
	
	public void unregisterListener(JetonActivatedListener listener){
		if(listeners.contains(listener)){
			listeners.remove(listener);
		}
	}
	
	public void setAnimationPlayer(IAnimationPlayer player){
		this.animationPlayer = player;
	}

	public void setSmallestJeton(int smallestJeton) {
		this.smallestJeton = smallestJeton;
		
		addJetons();
	}

	public void setBiggestJeton(int biggestJeton) {
		this.biggestJeton = biggestJeton;
		
		addJetons();
	}

	public void setMin(int min) {
		this.min = min;

		addJetons();
	}

	public void setMax(int max) {
		this.max = max;

		addJetons();
	}
	
	/**
	 * Clears the animation overlay and all chips, then builds one Button per value. The slot index
	 * picks its background and text color, and the value is stored as the tag that onClick reads
	 * back.
	 */
	private void addJetons(){
		if(animationPlayer != null){
			animationPlayer.removeAllViews();
		}
		
		removeAllViews();
		currentJeton = null;
		
		List<Integer> values = JetonValueHelper.getValuesBetween(smallestJeton, biggestJeton, 5);

		// fill up to five jetons with the next bigger values
		while(values.size() != 0 && values.size() < 5){
			values.add(JetonValueHelper.getNextValue(values.get(values.size() - 1)));
		}
		
		for (int i = 0; i < values.size(); i++) {
			int value = values.get(i);

			Button jeton = new Button(getContext());
			Drawable background = backgrounds.get(i);
			jeton.setBackgroundDrawable(background);
			jeton.setText(JetonValueHelper.provideValueText(value));
			jeton.setTextColor(jetonColors[i]);
			jeton.setTextSize(10);
			jeton.setTag(value);
			// Provisional size only; recalculateChildPositions replaces these params once the
			// control has dimensions.
			jeton.setLayoutParams(new RelativeLayout.LayoutParams(30, 30));
			
			// Out-of-range chips are made INVISIBLE rather than GONE, so they still occupy their
			// slot and the arc keeps its shape.
			if(value < min || value > max){
				jeton.setVisibility(View.INVISIBLE);
			}
			
			jeton.setOnClickListener(this);
			
			addView(jeton);
		}
		
		recalculateChildPositions();
	}
	
	/**
	 * Example: width 500, height 100, spacing 0.02 and five chips give pxSpacing 10 and a spacing
	 * sum of 40. Size is min(460/5 = 92, 100 - 14) = 86. With jetonWidth 0.1 it drops to 50, the
	 * group is 290 wide, and initialMargin is 105. Chip 2 then gets leftMargin 225 and
	 * bottomMargin 0.
	 */
	private void recalculateChildPositions(){
		int width = getWidth();
		int height = getHeight();
		
		if(getChildCount() > 0 && width + height > 0){			
			int pxSpacing = (int) (getWidth() * spacing);
			int pxJetonWidth = (int) (getWidth() * jetonWidth);
			
			int maxSpacing = (int) (getHeight() * bottomSpacing[0]);
			
			int horizontalSpacingSum = (getChildCount() - 1) * pxSpacing;
			
			int size = Math.min((width - horizontalSpacingSum) / getChildCount(), height - maxSpacing);
			
			// A jetonWidth of 0 keeps the fitted size. A configured width can only shrink chips,
			// never enlarge them past the fit.
			if(pxJetonWidth != 0 && pxJetonWidth < size){
				size = pxJetonWidth;
			}
			
			for (int i = 0; i < getChildCount(); i++) {
				Button jeton = (Button) getChildAt(i);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
				params.addRule(ALIGN_PARENT_BOTTOM);
				
				int buttonGroupWidth = getChildCount() * size + horizontalSpacingSum;
				int initialMargin = width / 2 - buttonGroupWidth / 2;
				
				params.leftMargin = i * size + initialMargin + i * pxSpacing;

				// center fewer than five jetons on the arc
				int indexShift = (5 - getChildCount()) / 2;
				
				if(getChildCount() % 2 != 0){
					params.bottomMargin = (int) (bottomSpacing[i + indexShift] * height);
				}else{
					params.bottomMargin = (int) (((bottomSpacing[i + indexShift] + bottomSpacing[i + 1 + indexShift]) / 2.0) * height);
				}
				
				
				jeton.setLayoutParams(params);
				
			}
		}else{
			positioningPending  = true;
		}
	}
	
	@Override 
	protected void dispatchDraw(Canvas canvas){
		// Placement deferred for lack of size is done here, on the first draw after it was
		// requested.
		if(positioningPending){
			recalculateChildPositions();
			positioningPending = false;
		}
		
		super.dispatchDraw(canvas);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		super.onLayout(changed, l, t, r, b);
	}

	private void notifyListeners(int value, View jeton){
		for (JetonActivatedListener listener : listeners) {
			listener.jetonActivated(value, jeton);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onClick(View v) {
		// The tag holds the Integer set in addJetons. It is parsed from its string form.
		int value = Integer.parseInt(v.getTag().toString());

		notifyListeners(value, v);
	}
	
	/**
	 * Drag gesture for a chip. Down shows a copy in the animation player, move shifts the copy
	 * vertically with the finger, and up either flies it away and fires onClick or drops it back.
	 * currentJeton limits the gesture to one chip at a time.
	 */
	private class JetonTouchListener implements OnTouchListener{
		
		View originalView;
		View animationView;
		
		float touchYStart = 0.0f;
		float animViewYStart = 0.0f;
		
		boolean playingAnimation = false;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(currentJeton == null || currentJeton == v){
				// Positive when the finger has moved up since ACTION_DOWN.
				float diffY = touchYStart - event.getY();
				
				if(originalView == null){
					originalView = v;
				}

				if(animationView == null){
					animationView = getAnimationView(v);
				}
				
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					currentJeton = originalView;
					playingAnimation = false;
					touchYStart = event.getY();
					
					animViewYStart = animationView.getTranslationY();

					if(animationPlayer != null){
						animationPlayer.displayView(animationView);
					}
					
					break;
				case MotionEvent.ACTION_UP:
					// A tap moving under 5 px, or an upward drag of at least the control height,
					// counts as activation. With height 100, moving up 120 flies the copy away,
					// while 60 drops it back.
					if(diffY >= getHeight() || Math.abs(diffY) < 5){
						playingAnimation = true;
						playFlyUpAnimation(originalView, animationView);
						
						JetonControl.this.onClick(originalView);
					}else{
						playingAnimation = true;
						playFallBackAnimation(originalView, animationView);
					}
					
					// Clearing animationView makes the next gesture build a fresh copy; the old
					// copy stays with the animation player.
					animationView = null;
					currentJeton  = null;
					touchYStart = 0.0f;
					
					break;
				case MotionEvent.ACTION_MOVE:
					
					animationView.setTranslationY(animViewYStart - diffY);
					
					if(animationPlayer != null){
						animationPlayer.update();
					}
					
					break;
				}
			}
			
			// Returning false leaves the event unconsumed, so the touched view's own handling,
			// including its click listener, still runs.
			return false;
		}
		
	}
	
	/**
	 * Builds a Button that looks like v, sized through the animation player and placed at v's
	 * screen coordinates by translation. animationPlayer must be set here. The background is
	 * copied and mutated so changes to the copy leave the original chip's drawable untouched.
	 */
	private View getAnimationView(View v){
		Button animatedView = new Button(v.getContext());
		
		animatedView.setText(((Button) v).getText());
		animatedView.setTextColor(((Button) v).getTextColors().getDefaultColor());
		animatedView.setTextSize(10);

		Drawable bg = v.getBackground().getConstantState().newDrawable().mutate();
		
		animatedView.setBackgroundDrawable(bg);

		ViewGroup.LayoutParams params = animationPlayer.generateLayoutParams(v.getWidth(), v.getHeight());
		animatedView.setLayoutParams(params);
		
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		
		animatedView.setTranslationX(location[0]);
		animatedView.setTranslationY(location[1]);
		
		return animatedView;
	}
	
	public View copyJeton(View jeton){
		
		return getAnimationView(jeton);
	}
	
	private void playFlyUpAnimation(View sourceView, View animatedView){
		if(animationPlayer != null){
			// The target is absolute: the copy ends one chip height above the player's origin.
			Animator viewAnim = ObjectAnimator.ofFloat(animatedView, "translationY", new float[]{-sourceView.getHeight()});
			
			viewAnim.setDuration(300);
			animationPlayer.play(animatedView, viewAnim);
		}
	}

	private void playFallBackAnimation(View sourceView, View animatedView){
		int[] location = new int[2];
		sourceView.getLocationOnScreen(location);
		
		if(animationPlayer != null){
			// Returns the copy to the source chip's screen y, where getAnimationView first placed
			// it.
			Animator viewAnim = ObjectAnimator.ofFloat(animatedView, "translationY", new float[]{location[1]});
			
			viewAnim.setDuration(300);
			animationPlayer.play(animatedView, viewAnim);
		}
	}
	
	private void removeFromAnimation(View animatedView){
		if(animationPlayer != null){
			animationPlayer.removeView(animatedView);
		}
	}
	
	public interface JetonActivatedListener {
		public void jetonActivated(int value, View jeton);
	}
	
}

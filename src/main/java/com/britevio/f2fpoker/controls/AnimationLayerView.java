/*
 * Draws a set of views onto its own canvas at their translation offsets and runs Animator objects
 * on them. play adds a view to both the drawn list and the animated list, starts the animator,
 * then polls it on a background thread every 30 ms, asking for redraws until it stops. When it
 * stops, the view leaves both lists, threads blocked in waitForViewAnimation on that view's
 * monitor are woken, the view is redrawn once more and the callback runs. onDraw measures and lays
 * out each view at its LayoutParams size before drawing it.
 */
package com.britevio.f2fpoker.controls;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.britevio.f2fpoker.core.Tuples;
import com.britevio.f2fpoker.uiinterfaces.IAnimationPlayer;

import java.util.List;
import java.util.Vector;

public class AnimationLayerView extends View implements IAnimationPlayer{
	
	/**
	 * Views that onDraw draws; views added through displayView are also drawn here without
	 * animating.
	 */
	private Vector<View> currentViews = new Vector<>();
	/**
	 * Views with a running animation; removeAllViews leaves these in place.
	 */
	private Vector<View> animatedViews = new Vector<>();
	
	public AnimationLayerView(Context context) {
		super(context);
	}
	
	public AnimationLayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AnimationLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
    /**
     * The two-argument play and the tuple play both end up here with a null callback.
     */
    public void play(final View animatedView, final Animator animation, final Runnable callback) {
   
    	if(!currentViews.contains(animatedView))
    		currentViews.add(animatedView);
    	
    	if(!animatedViews.contains(animatedView))
    		animatedViews.add(animatedView);
    	
    	animation.start();
    	
    	new Thread(new Runnable() {				
			public void run() {
				// postInvalidate is used because this runs off the UI thread; a 30 ms sleep gives
				// about 33 redraws per second while the animator runs.
				while(animation.isRunning()){
					postInvalidate();
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
    			// The view is removed before notifyAll so that a waiter's loop sees it gone and
    			// returns.
    			if(currentViews.contains(animatedView))
    				currentViews.remove(animatedView);
        		if(animatedViews.contains(animatedView))
        			animatedViews.remove(animatedView);
        		
				// notifyAll needs the view's monitor, the same one waitForViewAnimation waits on.
				synchronized(animatedView){			
					animatedView.notifyAll();
				}
				
				postInvalidate();
				
				if(callback != null)
					callback.run();
			}}).start();	
	}
   

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    	// a copy, as animations that end on their threads remove their views meanwhile
    	for(View currentView : currentViews.toArray(new View[0]))
    	{
    		// Only views carrying this class's LayoutParams are drawn; others are skipped.
    		if(currentView != null && currentView.getLayoutParams() != null && currentView.getLayoutParams() instanceof LayoutParams){
    			LayoutParams lp = (LayoutParams)currentView.getLayoutParams();
    			// Each view is laid out at the origin at its exact params size, so its place on
    			// screen comes only from its translation; for example, params 100x150 with
    			// translationX 40 draw across x 40 to 140.
    			currentView.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
    			currentView.layout(0, 0, lp.width, lp.height);
    		
    			// save and restore keep one view's translation from adding onto the next.
    			canvas.save();
    			canvas.translate(currentView.getTranslationX(), currentView.getTranslationY());
    			currentView.draw(canvas);
    			canvas.restore();
    		}
    	}
    }

	@Override
	public void waitForViewAnimation(View view) {
		// Returns at once if the view is not displayed; otherwise it waits until play's thread
		// removes the view and notifies. Interrupts are ignored and the condition is checked
		// again.
		synchronized(view){
			while(currentViews.contains(view))
				try {
					view.wait();
				} catch (InterruptedException e) {}
		}
	}
	
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(int width, int height){
		// onDraw draws only views with params of this nested type, so views should get their
		// params here.
		return new LayoutParams(width, height);
	}
	
	/**
	 * Non-static inner class, so every instance is bound to an enclosing AnimationLayerView.
	 */
	public class LayoutParams extends ViewGroup.LayoutParams
	{
		public LayoutParams(int width, int height)
		{
			super(width, height);
		}
		public void setWidth(int width) {
			this.width = width;
			
		}
		public void setHeight(int height) {
			this.height = height;
		}
		public int getHeight()
		{
			return this.height;
		}
		public int getWidth()
		{
			return this.width;
		}
	}

	@Override
	public void play(View animatedView, Animator animation) {
		play(animatedView, animation, null);
	}

	@Override
	public void play(Tuples.Tuple2<View, Animator> animationPackage) {
		play(animationPackage.getT1(), animationPackage.getT2());	
	}

	@Override
	public void update() {
		postInvalidate();	
	}

	@Override
	public void displayView(View view) {
		if(!currentViews.contains(view))
			currentViews.add(view);		
	}

	@Override
	public void removeView(View view) {
		if(currentViews.contains(view))
			currentViews.remove(view);
	}

	@Override
	public List<View> getViews() {
		// Returns the live Vector, so changes made by callers change what onDraw draws.
		return currentViews;
	}

	/**
	 * Views still animating stay, because play's thread removes them when their animator stops.
	 */
	@Override
	public void removeAllViews() {

		// a copy, as animations that end on their threads remove their views meanwhile
		for (View view : currentViews.toArray(new View[0]))
			if(!animatedViews.contains(view))
				currentViews.remove(view);
	}
}

/*
 * Declares an overlay that shows views while their animators run, can wait for a view's animation,
 * and keeps the list of views it is showing.
 */
package com.britevio.f2fpoker.uiinterfaces;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

import com.britevio.f2fpoker.core.Tuples;

import java.util.List;

/**
 * Draws views above the screen while their animations run.
 */
public interface IAnimationPlayer {

    void play(View animatedView, Animator animation);

    /**
     * Takes the view (t1) and its animator (t2) together as one pair.
     */
    void play(Tuples.Tuple2<View, Animator> animationPackage);

    void waitForViewAnimation(View view);

    ViewGroup.LayoutParams generateLayoutParams(int width, int height);

    void update();

    void displayView(View view);

    void removeView(View view);

    List<View> getViews();

    void removeAllViews();
}

/*
 * Builds the custom controls in code rather than from layout XML, checks that they keep the values
 * they are given, and checks how a slider touch at its minimum is mapped.
 */
package com.britevio.f2fpoker.controls;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void controlsMadeInCodeTakeTheirValues() {
        JetonControl jetons = new JetonControl(context);
        jetons.setMin(10);
        assertEquals(5, jetons.getChildCount());

        PokerSlider slider = new PokerSlider(context);
        // The slider gets its size before any value is set.
        slider.layout(0, 0, 100, 200);
        slider.setMax(100);
        slider.setValue(50);
        assertEquals(50, slider.getValue());
    }

    @Test
    public void aTouchAtTheMinimumKeepsAMinimumThatIsNoStep() {
        PokerSlider slider = new PokerSlider(context);
        slider.setMax(100);
        slider.setStepwidth(20);
        slider.setMin(10);
        View track = new View(context);
        track.layout(0, 0, 100, 200);
        // the slider is vertical: 20 px from the bottom of 200 is min's place
        slider.onTouch(track, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 180, 0));
        assertEquals(10, slider.getValue());
    }
}

/*
 * Lets the host pick a small blind and a start amount on two linked sliders, save both to
 * preferences and continue to connection selection. The small blind slider picks an entry of
 * jetonValues. Each change resets the range, step and default of the start money slider to fit the
 * new blind. The start money slider holds only the amount above a minimum of currentBlind times
 * BLIND_TO_BUCK_RATIO_MIN, and that minimum is added back when the value is shown or saved. Result
 * code 42 from later screens closes this one.
 */
package com.britevio.f2fpoker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.britevio.f2fpoker.controls.PokerSlider;
import com.britevio.f2fpoker.core.Constants;
import com.britevio.f2fpoker.core.JetonValueHelper;
import com.britevio.f2fpoker2.R;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_gamesettings)
public class GameSettingsActivity extends BaseActivity {

    private List<Integer> jetonValues;
    /**
     * Starts at the minimum blind, so the start money is based on it until the small blind slider
     * reports a value.
     */
    private int currentBlind = Constants.SMALLBLIND_MIN;
    /**
     * Sets the default start money to about 150 small blinds.
     */
    private int blindToBuckRatioMid = 150;

    @ViewById PokerSlider startMoneySlider;
    @ViewById PokerSlider smallBlindSlider;
    @ViewById TextView startMoneyTextView;
    @ViewById TextView smallBlindTextView;
    @ViewById PercentRelativeLayout gsContentPart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        jetonValues = JetonValueHelper.getValuesBetween(Constants.SMALLBLIND_MIN, Constants.SMALLBLIND_MAX, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        overridePendingTransition(0,0);

        // animate
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        gsContentPart.setTranslationY(-size.y);
        ViewPropertyAnimator anim = gsContentPart.animate();
        anim.setDuration(800);
        anim.translationY(0).start();
    }

    public void onContinueClicked(View view) {
        int smallBlind = currentBlind;
        // Adds the minimum amount back to the slider offset. For a blind of 10 and a slider value
        // of 500, this gives 500 + 10 * BLIND_TO_BUCK_RATIO_MIN.
        int startMoney = startMoneySlider.getValue() + currentBlind * Constants.BLIND_TO_BUCK_RATIO_MIN;

        // The start money has to cover at least one big blind. A small blind of 50 with 80 start
        // money gives 100 > 80, which shows the error dialog.
        if(smallBlind*2 > startMoney)
            showErrorDialog();
        else {
            getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE).edit()
                    .putInt(Constants.PREF_KEY_SMALLBLIND, smallBlind)
                    .putInt(Constants.PREF_KEY_STARTMONEY, startMoney).commit();

            ConnectionSelectionActivity_.intent(this).startForResult(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == 42) {
            // A started game returns 42 through ConnectionSelectionActivity, so this screen closes
            // as well.
            finish();
        }
    }

    @AfterViews
    protected void prepareViews() {
        startMoneySlider.addValueChangedListener(new PokerSlider.ValueChangedListener() {
            @Override
            public void onValueChanged(int newValue) {
                // The label shows the full start money, which is the slider offset plus the
                // minimum for the current blind.
                startMoneyTextView.setText(JetonValueHelper.provideValueText(currentBlind * Constants.BLIND_TO_BUCK_RATIO_MIN + newValue));
            }
        });
        startMoneySlider.setMax(1000);
        // Sets a placeholder range of 1000 and a value of 750. The small blind listener replaces
        // both each time it reports a value.
        startMoneySlider.setValue(blindToBuckRatioMid*5);

        // Slider values are 1-based indices into jetonValues
        smallBlindSlider.addValueChangedListener(new PokerSlider.ValueChangedListener() {
            @Override
            public void onValueChanged(int newValue) {
                currentBlind = jetonValues.get(newValue-1);

                smallBlindTextView.setText(JetonValueHelper.provideValueText(currentBlind));

                // The upper bound is the gap between the maximum and minimum ratios times the
                // blind, rounded to the nearest chip value.
                startMoneySlider.setMax(JetonValueHelper.getNearestValue(currentBlind*Constants.BLIND_TO_BUCK_RATIO_MAX - currentBlind*Constants.BLIND_TO_BUCK_RATIO_MIN, JetonValueHelper.RoundMode.NEAREST));

                // The step width equals the blind, so the start money moves in whole small blinds.
                startMoneySlider.setStepwidth(currentBlind);
                startMoneySlider.setValue(JetonValueHelper.getNearestValue(currentBlind*blindToBuckRatioMid - currentBlind*Constants.BLIND_TO_BUCK_RATIO_MIN, JetonValueHelper.RoundMode.NEAREST));
            }
        });

        // Slider min is 1 so every value maps to an entry of jetonValues
        smallBlindSlider.setMax(jetonValues.size());
        smallBlindSlider.setMin(1);
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("SMALL BLIND MUST BE SMALLER THAN HALF THE START MONEY!")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
}

package com.britevio.f2fpoker.uiclasses;

import android.view.View;
import android.widget.Button;

public class ButtonGroup {

    public Button[] buttons;

    public ButtonGroup(Button... buttons) {
        this.buttons = buttons;
    }

    /**
     * Sets one button as visible and all others as gone.
     * @param b the button to show
     */
    public void setVisible(Button b) {
        b.setVisibility(View.VISIBLE);
        // Buttons are compared by identity; if b is not in the group, every group button is
        // hidden.
        for (Button otherButton : buttons) {
            if (otherButton != b) {
                otherButton.setVisibility(View.GONE);
            }
        }
    }
}

/*
 * Each run advances a SwitchButton animation one step, and the loop ends on the first run that
 * finds the button's animating flag false.
 */
package com.pribetro.tomatobrowser.widget;

final class AnimationStepRunnable implements Runnable {
        final SwitchButton button;

        AnimationStepRunnable(SwitchButton switchButton) {
            button = switchButton;
        }

        @Override
        public void run() {
            // keeps re-posting itself while the button is animating
            if (button.animating) {
                button.animateStep();
                UiPoster.post(this);
            }
        }
    }

/*
 * Runnable wrapper that calls performClick on the SwitchButton it was built with.
 */
package com.pribetro.tomatobrowser.widget;

final class ClickRunnable implements Runnable {
        final SwitchButton button;

        ClickRunnable(SwitchButton switchButton) {
            button = switchButton;
        }

        @Override
        public void run() {
            button.performClick();
        }
    }

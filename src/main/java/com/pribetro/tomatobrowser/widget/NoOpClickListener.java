/*
 * Click listener with no effect; SuggestionAdapter attaches it to the detail text of every row it
 * binds.
 */
package com.pribetro.tomatobrowser.widget;

import android.view.View;

class NoOpClickListener implements View.OnClickListener {
        final SuggestionAdapter owner;
        NoOpClickListener(SuggestionAdapter owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(final View v) {
            // do nothing
        }
    }

/*
 * Empty subclass of android.provider.Browser that adds no members.
 */
package com.pribetro.tomatobrowser.widget;

import android.provider.Browser;

public class BrowserShim extends Browser {

}

/*
 * Single callback that hands one int value to its receiver.
 */
package com.pribetro.tomatobrowser.widget;

public interface OnValueListener
{
	void onValue(int value);
}

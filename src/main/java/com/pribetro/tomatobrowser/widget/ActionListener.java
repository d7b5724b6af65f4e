/*
 * Single no-argument callback that a caller invokes to signal an action.
 */
package com.pribetro.tomatobrowser.widget;

public interface ActionListener
{
	void onAction();
}

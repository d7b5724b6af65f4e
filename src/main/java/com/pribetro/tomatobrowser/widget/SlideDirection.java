/*
 * Two values recording whether a touch move was classed as horizontal or vertical.
 */
package com.pribetro.tomatobrowser.widget;

public enum SlideDirection{
	HORIZONAL,VERTICAL;
}

/*
 * Handler bound to a CountryAdapter whose message handling just defers to the base Handler.
 */
package com.pribetro.tomatobrowser;

import android.os.Handler;
import android.os.Message;

class CountryAdapterHandler extends Handler{
	final CountryAdapter adapter;

	CountryAdapterHandler(CountryAdapter countryadapter)
	{
		super();
		adapter = countryadapter;
	}

	public void handleMessage(Message message)
	{
		super.handleMessage(message);
	}
}

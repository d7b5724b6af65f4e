/*
 * Receives an update check's outcome: whether an update exists, plus the server's data.
 */
package com.pribetro.tomatobrowser.update;

import org.json.JSONObject;

public interface UpdateCheckListener {
	void onUpdateChecked(boolean updatable, final JSONObject data);
}

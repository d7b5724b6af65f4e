/*
 * Reacts to the default-browser switch. A "manual" tag marks a change made by code and is used up
 * by clearing the tag. Any other change reads the current default and opens the matching dialog.
 */
package com.pribetro.tomatobrowser;

import android.widget.CompoundButton;

import com.pribetro.tomatobrowser.util.Logger;

class SettingCheckedListener implements CompoundButton.OnCheckedChangeListener {

	final SettingActvity activity;
	
	SettingCheckedListener(SettingActvity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String tag = (String) buttonView.getTag();
		Logger.debug("Settings", isChecked + "|||||" + tag);
		if ("manual".equals(tag)) {
			// 状态由代码回退，不再弹框
			activity.switchButton.setTag("");
		} else {
			String packageName = activity.getDefaultBrowserPackage();
			if (isChecked) {
				// 请求清除本浏览器的默认设置
				activity.showClearDefaultDialog(packageName, 274);
			} else {
				// Only these two package names go straight to the set-default dialog. Any other
				// default is cleared first under code 275.
				if ("android".equals(packageName) || "com.android.browser".equals(packageName)) {
					// 系统默认浏览器，可以直接设置
					activity.showSetDefaultDialog();
				} else {
					// 先清除其他浏览器的默认设置
					activity.showClearDefaultDialog(packageName, 275);
				}
			}
		}
	}

}

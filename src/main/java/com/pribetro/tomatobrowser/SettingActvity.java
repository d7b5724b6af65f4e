/*
 * Settings screen built around a switch tied to whether this app is the default browser. The
 * switch is checked when another package resolves web links and unchecked when this one does.
 * Flipping it lets SettingCheckedListener open a clear-default or set-default dialog, which sends
 * the user to system screens under request codes 274, 275 or 276. onActivityResult and the
 * dialogs' cancel handlers then read the default again. On failure they put the switch back after
 * tagging it "manual", so the listener skips its next call. Button clicks go to
 * SettingClickListener.
 */
package com.pribetro.tomatobrowser;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pribetro.tomatobrowser.util.Logger;
import com.pribetro.tomatobrowser.widget.SwitchButton;

public class SettingActvity extends Activity {

	ImageButton backButton;
	Button helpButton;
	Button aboutButton;
	Button guideButton;
	SwitchButton switchButton;
	private TextView titleView;
	
	/**
	 * A single click listener serves the back, help, about and guide buttons and tells them apart
	 * by identity.
	 */
	private View.OnClickListener clickListener = new SettingClickListener(this);
	
	private CompoundButton.OnCheckedChangeListener checkListener = new SettingCheckedListener(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		backButton = (ImageButton) findViewById(R.id.backbtn);
		titleView = (TextView) findViewById(R.id.title_name);
		titleView.setText(R.string.set_title);
		backButton.setOnClickListener(clickListener);
		
		switchButton = (SwitchButton) findViewById(R.id.switchBtn);
		
		helpButton = (Button) findViewById(R.id.set_help);
		aboutButton = (Button) findViewById(R.id.set_about_me);
		guideButton = (Button) findViewById(R.id.set_repeat_enter_guider);
		
		// The switch gets its first state before the check listener is attached, so this
		// setChecked opens no dialog.
		refreshDefaultState();
		switchButton.setOnCheckedChangeListener(checkListener);
		aboutButton.setOnClickListener(clickListener);
		guideButton.setOnClickListener(clickListener);
		helpButton.setOnClickListener(clickListener);
	}
	
	
	// 刷新当前默认浏览器状态
	public void refreshDefaultState () {
		String packageName = getDefaultBrowserPackage();
		if (getPackageName().equals(packageName)) {
			// 是本浏览器
			switchButton.setChecked(false);
		} else {
			// 非本浏览器
			switchButton.setChecked(true);
		}
	}
	
	// 获取默认浏览器packageName
	final String getDefaultBrowserPackage() {
		// Asks which activity would open a plain http view intent with no flags and returns that
		// activity's package. When the user has set no default, the platform's chooser answers and
		// the package is "android".
		PackageManager packageManager = this.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://www.google.com"));
		ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
		return resolveInfo.activityInfo.packageName;
	}
	
	// 申请清除默认浏览器，请求跳转到应用详情
	final void openAppSettings (String packageName, int requestCode) {
		// Opens the system app-details page for the given package, where its default choice can be
		// cleared. The result comes back under requestCode.
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + packageName));
		this.startActivityForResult(intent, requestCode);
	}
	
	// 清除默认浏览器 dialog
	final void showClearDefaultDialog (final String packageName, final int requestCode) {
		final Dialog dialog = new Dialog(SettingActvity.this, R.style.dialogTheme);
		// Back or an outside touch cancels the dialog and runs the check below. Dismissing through
		// the button does not fire onCancel, so that path is checked in onActivityResult instead.
		dialog.setCancelable(true);
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		      public void onCancel(DialogInterface frontDialog) {
		    	  String packageName = getDefaultBrowserPackage();
		  		if (getPackageName().equals(packageName)) {
		  			// 默认浏览器仍为本浏览器
		  			switchButton.setTag("manual");
		  			switchButton.setChecked(false);
		  			Toast.makeText(SettingActvity.this, R.string.set_clear_failed, Toast.LENGTH_SHORT).show();
		  		}
		      }
		    }); 
		
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.clear_default_browser_dialog, null);
		
		TextView title = (TextView) v.findViewById(R.id.clear_default_title);
		TextView tips = (TextView) v.findViewById(R.id.clear_default_tips);
		
		Button btn = (Button) v.findViewById(R.id.go_clear_default);
		
		// 274 comes from checking the switch and 275 from unchecking it while another browser is
		// default. Any other code keeps the layout's own text.
		if (requestCode == 274) {
			title.setText(R.string.clear_tomato_tips);
			tips.setText(R.string.clear_default_tips1);
		} else if (requestCode == 275) {
			title.setText(R.string.set_tomato_tips);
			tips.setText(R.string.clear_default_tips);
		}
		
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// packageName is the default browser read when the switch was flipped, so the
				// details page that opens belongs to that package.
				openAppSettings(packageName, requestCode);
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(v);
		dialog.show();
	}
	
	// 设置默认浏览器  dialog
	final void showSetDefaultDialog () {
		final Dialog dialog = new Dialog(SettingActvity.this, R.style.dialogTheme);
		dialog.getWindow().getAttributes().setTitle(null);
		dialog.setCancelable(true);
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		      public void onCancel(DialogInterface frontDialog) {
		    	  String packageName = getDefaultBrowserPackage();
		  		if (!getPackageName().equals(packageName)) {
		  			// 默认浏览器不是本浏览器
		  			switchButton.setTag("manual");
		  			switchButton.setChecked(true);
		  			Toast.makeText(SettingActvity.this, R.string.set_default_failed, Toast.LENGTH_SHORT).show();
		  		}
		      }
		    }); 
		
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.set_default_browser_dialog, null);
		Button btn = (Button) v.findViewById(R.id.go_set_default);
		
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestDefaultBrowser();
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(v);
		dialog.show();
	}
	
	// 请求设置本浏览器为默认浏览器
	final void requestDefaultBrowser () {
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addDataScheme("http");
		// Starts a browsable view intent for an http URI. When no default is set, the system shows
		// its chooser, and the result returns with code 276.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		browserIntent.addCategory(Intent.CATEGORY_DEFAULT);
		browserIntent.setDataAndType(Uri.parse("http://browser.example"), null);
		this.startActivityForResult(browserIntent, 276);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Logger.debug("Settings", "requestCode: " + requestCode + " resultCode: " + resultCode);
		
		// This is the return from the details page opened after the switch was checked. If this
		// app still resolves web links, the clear did not happen and the switch goes back to
		// unchecked.
		if (requestCode == 274) {
			// 跳转到应用详情页面
			String packageName = getDefaultBrowserPackage();
			if (getPackageName().equals(packageName)) {
				// 清理失败
				switchButton.setTag("manual");
				switchButton.setChecked(false);
				Toast.makeText(this, R.string.set_clear_failed, Toast.LENGTH_SHORT).show();
			}
		}
		
		// This test is not chained to the 274 test, but the codes differ, so at most one branch
		// runs. For 275, when another package resolves web links the flow moves on to the
		// set-default dialog.
		if (requestCode == 275) {
			// 跳转到应用详情页面
			String packageName = getDefaultBrowserPackage();
			if (getPackageName().equals(packageName)) {
				// 清理失败
				switchButton.setTag("manual");
				switchButton.setChecked(false);
				Toast.makeText(this, R.string.set_clear_failed, Toast.LENGTH_SHORT).show();
			} else {
				showSetDefaultDialog();
			}
		} else if (requestCode == 276) {
			// 请求设置默认浏览器返回
			String packageName = getDefaultBrowserPackage();
			// For 276, the switch goes back to checked when another package is still the default
			// after the chooser returns.
			if (!getPackageName().equals(packageName)) {
				// 设置失败
				switchButton.setTag("manual");
				switchButton.setChecked(true);
				Toast.makeText(this, R.string.set_default_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}

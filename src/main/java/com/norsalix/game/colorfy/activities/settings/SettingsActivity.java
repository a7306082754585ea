/*
 * Runs the settings screen. The terms, privacy, back and feedback buttons share one click listener
 * that forwards to onClick. The terms and privacy buttons open an address read from config, with a
 * built-in default. Back runs the normal back action, and feedback opens the feedback dialog.
 */
package com.norsalix.game.colorfy.activities.settings;

import android.os.Bundle;
import android.view.View;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.ui.ViewClickListener;
import com.tormerio.app.framework.activity.FrameworkActivity;
import com.tormerio.commons.config.ConfigReader;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.util.ScreenUtils;

public class SettingsActivity extends FrameworkActivity {

	/**
	 * Wraps the library click listener so that every registered button reaches onClick.
	 */
	private ViewClickListener clickListener = new ViewClickListener() {
		@Override
		public final void onViewClick(View view) {
			SettingsActivity.this.onClick(view);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		findViewById(R.id.terms_of_use).setOnClickListener(clickListener);
		findViewById(R.id.privacy_policy).setOnClickListener(clickListener);
		findViewById(R.id.settings_btn_back).setOnClickListener(clickListener);
		findViewById(R.id.settings_feedback).setOnClickListener(clickListener);
	}


	public void onClick(View v) {
		String url;
		String configKey;
		switch (v.getId()) {
			case R.id.terms_of_use:
				url = "https://legal.example/terms-of-service.html";
				configKey = "TermsOfServiceURL";
				// The built-in address goes in as the default, together with the config key path,
				// and the returned string is opened.
				ScreenUtils.openUrl(this, ConfigReader.getString(url, new String[] {"Application", "MAGIC_ARTS", configKey}));
				break;
			case R.id.privacy_policy:
				url = "https://legal.example/";
				configKey = "PrivacyPolicyURL";
				ScreenUtils.openUrl(this, ConfigReader.getString(url, new String[] {"Application", "MAGIC_ARTS", configKey}));
				break;
			case R.id.settings_btn_back:
				onBackPressed();
				break;
			case R.id.settings_feedback:
				// "setting" is passed as the dialog's source tag.
				ActivityLauncher.showFeedbackDialog(this, "setting");
				break;
		}
	}

}

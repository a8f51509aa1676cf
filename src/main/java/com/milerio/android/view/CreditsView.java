package com.milerio.android.view;

import android.content.Context;
import android.webkit.WebView;

import com.milerio.android.util.AssetPaths;

import java.util.Arrays;
import java.util.Locale;

/**
 * Shows an HTML page of the app's assets, e.g. the credits.
 */
public class CreditsView extends WebView {

	public CreditsView(Context context) {
		super(context);
	}

	/**
	 * Loads the page from the assets, from the folder of the device's language ("html-de/credits.html")
	 * when that language is one of the supported ones, otherwise from the assets' top folder.
	 *
	 * @param fileName
	 *            name of the page in the assets
	 * @param supportedLanguages
	 *            comma separated language folders, e.g. "de,en,zh-rCN,"
	 */
	public void loadHtml(String fileName, String supportedLanguages) {
		final String language = Locale.getDefault().getLanguage();
		String path = fileName;
		if (supportedLanguages != null && Arrays.asList(supportedLanguages.split(",")).contains(language)) {
			path = "html-" + language + "/" + fileName;
		}
		loadUrl(AssetPaths.getBasePath() + path);
	}
}

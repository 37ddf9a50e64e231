/*
 * Shows only the language rows that match languages offered by the routes, and switches the app
 * language when a row is tapped. onCreate first hides all eleven rows and indexes them by their
 * lower-cased tag. It then reveals each row that matches a route language, falling back from a
 * regional code to its two-letter base, and applies LANGUAGE_TYPEFACE to the row's label. A tap
 * passes the row's tag to Localization.setLanguage and closes the screen.
 */
package pt.beware.mysight.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;

import java.util.HashMap;

import pt.beware.RouteCore.RouteCore;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.utils.Helper;

public class LanguageActivity extends MySightActivity {

	/**
	 * Read once in onCreate. Whatever value it holds at that moment chooses the typeface for every
	 * visible label.
	 */
	public static Enum LANGUAGE_TYPEFACE;

	private static final String TAG = CodeUtils.getTag(LanguageActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.languages_activity);

		// Como há mais layouts do que línguas disponíveis, o ideal é ter ou esconder os layouts consoante a língua
		// A tag de cada layout é o código da língua; só se mostram os das línguas que as rotas têm.

		int[] languageButtonIds = { R.id.mexican_bt, R.id.catalan_bt, R.id.spannish_bt, R.id.english_bt, R.id.english_us_bt, R.id.french_bt, R.id.german_bt,
				R.id.italian_bt, R.id.portuguese_bt, R.id.portuguese_br_bt, R.id.chinese_bt };


		Typeface typeFace = TypeFaceManager.getTypeFace(LANGUAGE_TYPEFACE);
		HashMap<String, ViewGroup> langLayouts = new HashMap<String, ViewGroup>();
		for (int langButtonId : languageButtonIds) {
			ViewGroup layout = (ViewGroup) findViewById(langButtonId);
			// Every row tag must be a String, or the cast fails. Keys are lower-cased, so "EN" and
			// "en" count as the same key, and of two rows with the same key the later id in the
			// array wins.
			langLayouts.put(((String) layout.getTag()).toLowerCase(), layout);
			layout.setVisibility(View.GONE);
		}

		for (String lang : RouteCore.getAvailableLanguagesFromRoutes()) {
			lang = lang.toLowerCase();
			ViewGroup layout = langLayouts.get(lang);
			// Example: "pt-br" has no exact row, so the lookup falls back to "pt". That row's tag
			// is then rewritten to "pt-br", so a tap sets the full code. The length check keeps
			// substring from running on codes shorter than two characters.
			if (layout == null && lang.length() > 2) {
				layout = langLayouts.get(lang.substring(0, 2));
				if (layout != null) layout.setTag(lang);
			}

			if (layout == null) {
				Log.w(TAG, "Did not match lang "+lang+" to a layout in "+langLayouts.keySet());
			} else {
				layout.setVisibility(View.VISIBLE);
				layout.setOnClickListener(lang_action);
				// Each row's second child must be its TextView label, or this cast fails.
				TextView textView = (TextView) layout.getChildAt(1);
				textView.setTypeface(typeFace);
			}
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Helper.setScreenName(this, this, "Language Settings");
	}

	private View.OnClickListener lang_action = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is either the row's own tag or the route code written in onCreate.
			String tag = (String) v.getTag();
			Localization.setLanguage(tag);
			// Closing this screen returns to SettingsBaseActivity. Its onResume sees that the
			// language code has changed and restarts that screen.
			finish();
		}
	};


}

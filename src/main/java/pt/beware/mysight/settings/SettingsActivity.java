/*
 * The concrete settings screen. It fills the view fields declared in SettingsBaseActivity from the
 * settings layout and styles the five row labels and the version label.
 */
package pt.beware.mysight.settings;

import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.TypeFaceManager;

import pt.beware.mysight.R;

public class SettingsActivity extends SettingsBaseActivity {

	/**
	 * Called from SettingsBaseActivity.onCreate after setContentView, so the lookups search
	 * settings_activity. facebook_bt is left unset, so the base class skips its listener.
	 */
	@Override
	protected void findViews() {
		
		language_bt = findViewById(R.id.language_bt);
		audios_bt = findViewById(R.id.download_audio_bt);
		gps_bt = findViewById(R.id.gps_bt);
		auto_stop_time_bt = findViewById(R.id.auto_stop_bt);
		clear_history_bt = findViewById(R.id.history_bt);
		
		// Must resolve to an icon, because setFlag uses lang_icon on every onResume without a null
		// check.
		lang_icon = (ImageView) findViewById(R.id.icon1);

		TextView name1TextView = (TextView) findViewById(R.id.name1);
		TextView name2TextView = (TextView) findViewById(R.id.name2);
		TextView name3TextView = (TextView) findViewById(R.id.name3);
		TextView name4TextView = (TextView) findViewById(R.id.name4);
		TextView name5TextView = (TextView) findViewById(R.id.name5);
		
		TextView appVersionTextView = (TextView) findViewById(R.id.app_version);

		tt(new TextView[] { name1TextView, name2TextView, name3TextView, name4TextView, name5TextView });
		
        // Row labels get TYPEFACE and the version label gets TYPEFACE_NORMAL. Both are static
        // fields of the base class, read at the moment this runs.
        TypeFaceManager.setTypeFace(TYPEFACE, name1TextView, name2TextView, name3TextView, name4TextView, name5TextView);
        TypeFaceManager.setTypeFace(TYPEFACE_NORMAL, appVersionTextView);
        
	}

}

/*
 * Launcher activity: if a language is already stored it starts at once; otherwise it shows the
 * chooser, and the tapped button's tag becomes the language before starting. start runs the app
 * setup from the bundled database and picks the next step from the database state it returns: a
 * first sync, an image download, or Home straight away. Each path ends in goHome, which opens Home
 * and finishes this screen.
 */
package pt.beware.mysight.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renleren.common.utils.TypeFaceManager;

import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.TypeFaces;

/**
 * The launcher: on the first run the language chooser, then the app setup from the bundled
 * database, the first sync or image download as the database needs it, and Home.
 */
public class BaseSplashScreen extends MySightActivity {

    public static TypeFaces LANGUAGE_CHOOSER_TYPEFACE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupAllowed = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        // A stored language code means this is not the first run, so the chooser is skipped.
        if (Localization.getLanguageCode() != null) {
            start();
            return;
        }
        // First run: each button's tag is its language code.
        View chooser = findViewById(R.id.language_chooser);
        chooser.setVisibility(View.VISIBLE);
        View.OnClickListener choose = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's tag is used as the language code.
                Localization.setLanguage((String) v.getTag());
                findViewById(R.id.language_chooser).setVisibility(View.GONE);
                start();
            }
        };
        TextView es = (TextView) findViewById(R.id.lang_es_mx);
        TextView en = (TextView) findViewById(R.id.lang_en);
        es.setOnClickListener(choose);
        en.setOnClickListener(choose);
        TypeFaceManager.setTypeFace(LANGUAGE_CHOOSER_TYPEFACE, es, en);
    }

    private void start() {
        Runnable goHome = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(BaseSplashScreen.this, Home.class));
                // Finishing keeps the splash out of the back stack, so Back from Home does not
                // return here.
                finish();
            }
        };
        // true makes setup start the route core from the database bundled in the assets and return
        // its state.
        RouteCoreHelper.DbState state = BaseMySightApp.setup(true);
        switch (state) {
            // An empty database is synced behind a loading screen before Home opens.
            case DB_EMPTY:
                RouteCoreHelper.syncWithLoading(this, goHome);
                break;
            // Images left undownloaded are fetched behind a loading screen before Home opens.
            case DOWNLOAD_INCOMPLETE:
                RouteCoreHelper.downloadImagesWithLoading(this, goHome);
                break;
            // Any other state goes straight to Home.
            default:
                goHome.run();
        }
    }
}

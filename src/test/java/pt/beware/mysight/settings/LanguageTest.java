/*
 * From Home's settings, checks that the language list offers the routes' languages and no others.
 * Choosing Spanish (Mexico) then relabels the settings screen at once and, after going back, Home
 * as well.
 */
package pt.beware.mysight.settings;

import org.junit.Test;

import java.util.Arrays;

import pt.beware.mysight.app.Home;
import pt.beware.mysight.info.FromHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings → Language: the routes' languages; a choice relabels the app, Home included. */
public class LanguageTest extends FromHome {

    @Test
    public void languageChoiceRelabelsTheApp() throws Exception {
        host.click("settings_img");
        // The settings rows are still labelled in English before any choice is made.
        assertTrue(host.texts().containsAll(Arrays.asList("Language", "Download audio", "GPS", "Auto-stop time")));
        host.click("Language");
        assertTrue(host.current() instanceof LanguageActivity);
        // the languages the routes are written in
        assertTrue(host.texts().containsAll(Arrays.asList("Español (México)", "English")));
        assertFalse(host.texts().contains("Français"));
        // Choosing a language returns straight to SettingsActivity, already relabelled.
        host.click("Español (México)");
        System.out.println(host.describe());
        assertTrue(host.current() instanceof SettingsActivity);
        assertTrue(host.texts().containsAll(Arrays.asList("Idioma", "Descargar audio", "Tiempo de parada automática")));
        // Home, reached by back, must be relabelled too; its start label is checked in Spanish.
        host.back();
        System.out.println(host.describe());
        assertTrue(host.current() instanceof Home);
        assertTrue(host.texts().contains("Iniciar"));
    }
}

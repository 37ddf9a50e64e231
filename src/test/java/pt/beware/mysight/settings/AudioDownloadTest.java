/*
 * Opens Settings from Home, asks for the audio download and confirms it, then waits until every
 * English mp3 among the content server's media files exists, by name, in the app's external files
 * directory.
 */
package pt.beware.mysight.settings;

import org.junit.Test;

import java.io.File;

import pt.beware.mysight.info.FromHome;
import stubs.server.ContentServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings → Download audio: after the confirmation the route audio is downloaded. */
public class AudioDownloadTest extends FromHome {

    /**
     * True only when each given file name exists as a file in the external files directory; an
     * empty array gives true, which is why the test first requires at least one file.
     */
    private boolean have(File[] audio) {
        for (File file : audio) {
            if (!new File(host.current().getExternalFilesDir(null), file.getName()).isFile()) return false;
        }
        return true;
    }

    @Test
    public void downloadRowDownloadsTheAudio() throws Exception {
        final File[] audio = new File(ContentServer.DATA, "media").listFiles((dir, name) -> name.endsWith("_en.mp3"));
        assertTrue(audio.length > 0);
        host.click("settings_img");
        host.click("Download audio");
        assertTrue(host.texts().contains("Do you want to download the audio guides?"));
        // Before Yes, at least one of the files is still missing.
        assertFalse(have(audio));
        host.press("Yes");
        host.await("the audio files", () -> have(audio));
    }
}

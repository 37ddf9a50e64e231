/*
 * Checks that choosing English on the first launch brings the offer to download audio guides, and
 * that answering Yes makes the audio files appear.
 */
package pt.beware.mysight.app;

import org.junit.Test;

import java.util.concurrent.Callable;

import pt.beware.RouteCore.Utils;
import pt.beware.mysight.AppTestCase;

import static org.junit.Assert.assertTrue;

public class AudioOfferTest extends AppTestCase {

    @Test
    public void audioOfferDownloadsTheAudio() throws Exception {
        host.launch();
        host.click("English");
        assertTrue(host.describe(), host.texts().contains("Do you want to download the audio guides?"));
        host.press("Yes");
        host.await("the audio files", new Callable<Boolean>() {
            // The wait ends once the full path given for this one guide file is no longer empty.
            @Override public Boolean call() { return Utils.getFullPath("s101_en.mp3").length() > 0; }
        });
    }
}

/*
 * Downloads the audio, opens route 1's Flower Market stop from the diagram and goes through its
 * screen: the texts, the image gallery, the audio button and the points of interest with a
 * purchase link. It then checks another stop's discounts tab and a zoom screen opened directly by
 * its static method. setUp gives every media player a 60000 ms duration and records each shadow
 * player created, and the audio check takes the last one. Each zoom screen closes on a click on
 * its TouchImageView and returns to PointActivity.
 */
package pt.beware.mysight.routes;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.renleren.common.widgets.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.beware.mysight.AppTestCase;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.Utils;
import pt.beware.mysight.PurchaseWebviewActivity;
import pt.beware.mysight.utils.Helper;
import pt.beware.mysight.utils.ZoomActivity;
import pt.beware.mysight.utils.ZoomGalleryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A stop's screen opened from the route's diagram, and its zoom screens. */
public class PointScreenTest extends AppTestCase {

    /**
     * Shadow players in creation order; the last one is the player started by the audio button.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Every source reports 60000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void stopScreenShowsItsDescriptionImageAudioPoisAndDiscounts() throws Exception {
        toRouteList();
        // The audio is downloaded before the route opens, so the stop's file exists at the path
        // the button plays.
        RouteCoreHelper.downloadAudios();
        host.await("the audio files", () -> Utils.getFullPath("s106_en.mp3").length() > 0);
        host.click("Downtown Route");
        host.click("Flower Market");
        assertTrue(host.current() instanceof PointActivity);
        List<String> texts = host.texts();
        assertTrue(texts.containsAll(Arrays.asList("Flower Market", "Description", "Points of interest", "Map",
                "Flower and sweet stalls since 1890.")));
        // This stop has no discounts tab; the cathedral checked below has one.
        assertFalse(texts.contains("Discounts"));

        // the picture opens the zoom gallery; a tap closes it
        host.click("image");
        assertTrue(host.current() instanceof ZoomGalleryActivity);
        ViewPager pager = (ViewPager) host.find("pager");
        // The stop has one picture, so the gallery pager holds a single page.
        assertEquals(1, pager.getAdapter().getCount());
        TouchImageView page = RouteDriver.first(pager, TouchImageView.class);
        assertNotNull(page.getDrawable());
        page.performClick();
        host.settle();
        assertTrue(host.current() instanceof PointActivity);

        // the stop's audio plays and stops from its button
        View audio = host.find("audioBtn");
        audio.performClick();
        host.settle();
        ShadowMediaPlayer player = players.get(players.size() - 1);
        // The button plays the stop's own file, compared as the DataSource built from its full
        // path.
        assertEquals(DataSource.toDataSource(Utils.getFullPath("s102_en.mp3").getPath()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(audio.isSelected());
        // A second click stops playback: the button is deselected and the player is in END, the
        // state a released shadow player reaches.
        audio.performClick();
        host.settle();
        assertFalse(audio.isSelected());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        // its POIs, with a buy button for the bookable one
        host.click("Points of interest");
        assertTrue(host.texts().contains("Paper Museum"));
        // The bookable POI's buy button opens the purchase web view with the URL Helper builds for
        // id 601.
        host.click("buyHereBtn");
        assertTrue(host.current() instanceof PurchaseWebviewActivity);
        assertEquals(Helper.getBuyURLfromOriginalRouteId(601), host.current().getIntent().getStringExtra(Helper.KEY_BUY_URL));
        // Two backs: out of the purchase screen, then out of the stop screen, back to the route
        // where the cathedral row is.
        host.back();
        host.back();

        // a stop with a discount nearby has the discounts tab
        host.click("Saint Matthew Cathedral");
        host.click("Discounts");
        assertTrue(host.texts().contains("La Tetera Café"));

        // the zoom screen, which nothing opens in this build, shows a picture and closes on a tap
        ZoomActivity.open(host.current(), Utils.getFullPath("s103.png").getPath());
        host.settle();
        assertTrue(host.current() instanceof ZoomActivity);
        TouchImageView zoomed = RouteDriver.first(host.current().getWindow().getDecorView(), TouchImageView.class);
        assertNotNull(zoomed.getDrawable());
        zoomed.performClick();
        host.settle();
        assertTrue(host.current() instanceof PointActivity);
    }
}

/*
 * After reaching Home, checks that the sync stored two routes and that Home shows its five
 * labelled buttons. It then raises route 1's version on the content server and relaunches. The app
 * must land on Home, ask to update that route, and after Yes store the route at version 2.
 */
package pt.beware.mysight.app;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.RouteCore.RouteCore;
import pt.beware.mysight.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FirstStartTest extends AppTestCase {

    @Test
    public void firstStartSyncsThenLaterStartsGoHomeAndOfferChangedContent() throws Exception {
        toHome();
        assertEquals(2, RouteCore.getInstance().getRoutes().size());
        assertTrue(host.texts().containsAll(Arrays.asList("Start", "Gallery", "Info", "Find a bus", "Buy")));

        // The later wait expects route 1 to reach version 2 in the database, so the server's
        // version must be ahead of the stored one when the app starts again.
        servers.content.bumpRouteVersion(1);
        host.launch();
        assertEquals(Home.class, host.current().getClass());
        assertTrue(host.describe(), host.texts().contains("San Mateo del Lago has new contents. Update now?"));
        host.press("Yes");
        host.await("the new content", new Callable<Boolean>() {
            @Override public Boolean call() { return DatabaseHelper.getRouteDao().queryForId(1).getVersion() == 2; }
        });
    }
}

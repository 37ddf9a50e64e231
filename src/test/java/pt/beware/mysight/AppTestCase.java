package pt.beware.mysight;

import com.renleren.common.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.beware.mysight.app.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A test of the app from its launcher, against the stand-in servers. The app keeps its statics for
 * the life of its process, as on a device: each such test class holds one test (a JVM a class).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StandInServers servers;
    protected final AppHost host = new AppHost();

    @Before
    public void startServers() throws Exception {
        TestApp.resetDatabase();
        servers = new StandInServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** The first run: the language chooser, the sync, Home and its audio offer, answered no. */
    protected void toHome() throws Exception {
        host.launch();
        assertTrue(host.describe(), host.texts().contains("English"));
        host.click("English");
        host.await("the audio offer", () -> host.current() instanceof Home && host.dialog() != null);
        host.press("No");
        assertEquals(Home.class, host.current().getClass());
    }

    /** Home's start button: the route list. */
    protected void toRouteList() throws Exception {
        toHome();
        host.click("start_img");
    }
}

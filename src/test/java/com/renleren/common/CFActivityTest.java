/*
 * Tests CFActivity.post, which holds a callback until a CFActivity is resumed and then runs it
 * with that activity. The post helper records in ranOn each activity a callback receives. The
 * single test moves one activity through create, start, resume, pause, resume and destroy, and
 * checks the count after each step.
 */
package com.renleren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CFActivityTest {

    public static class TestActivity extends CFActivity {
    }

    private final List<CFActivity> ranOn = new ArrayList<>();

    private void post() {
        CFActivity.post(new CFActivity.RunnableOnActivity() {
            @Override
            public void run(CFActivity activity) {
                ranOn.add(activity);
            }
        });
    }

    @Test
    public void postRunsOnceAnActivityResumes() throws Exception {
        post(); // no activity yet: waits
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).create().start();
        assertEquals(0, ranOn.size());
        controller.resume();
        assertEquals(1, ranOn.size());
        assertSame(controller.get(), ranOn.get(0));

        post(); // resumed: runs now
        assertEquals(2, ranOn.size());

        controller.pause();
        // Posting from another thread and then idling the main looper runs any work handed to the
        // main thread, so the count can show the paused activity still holds the callback.
        Thread poster = new Thread(new Runnable() {
            @Override
            public void run() {
                post();
            }
        });
        poster.start();
        poster.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ranOn.size()); // paused: waits for the next resume
        controller.resume();
        assertEquals(3, ranOn.size());

        controller.pause().stop().destroy();
        // After destroy, getLatestActivity gives null, so the activity is no longer kept.
        assertEquals(null, CFActivity.getLatestActivity());
    }
}

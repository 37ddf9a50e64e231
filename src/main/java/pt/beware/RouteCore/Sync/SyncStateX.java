/*
 * Sync progress events posted on the default greenrobot EventBus. Each event pairs a State with an
 * optional payload, an Integer or a String. Static helpers build and post each kind of event. A
 * shared AtomicInteger counts sync operations in progress. syncIncrement and syncDecrement change
 * it and post a sticky BEGIN when it leaves zero upward, a sticky END when it reaches zero, and a
 * plain COUNTER_CHANGED with the new value otherwise. Sticky BEGIN, END and HAS_UPDATE events are
 * also delivered to subscribers that register after the post.
 */
package pt.beware.RouteCore.Sync;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

class SyncStateX {

    public final State state;
    /**
     * Payload; null for events built with the one-argument constructor.
     */
    public final Object something; // int, String

    static AtomicInteger atomicCounter = new AtomicInteger();
    private static final String TAG = CodeUtils.getTag(SyncStateX.class);
    private static final String TAG2 = TAG + "/counter";

    private static void changeCounter(int i, String reason) {
        // Only a warning: the decrement is still applied, so the counter can go below zero.
        if (atomicCounter.get() == 0 && i < 0) Log.w(TAG, "DECREMENTING COUNTER TO BELOW ZERO. FIX YOUR CALLS!");
        // Both values come from the one atomic change, so a concurrent change cannot slip between.
        final int pre = atomicCounter.getAndAdd(i);
        final int nval = pre + i;
        // The second number logged is a fresh read, so under concurrent changes it can differ from
        // nval.
        Log.i(TAG, String.format(" -> counter %d > %d %s %s", pre, atomicCounter.get(), i > 0 ? "+" : "-", reason == null ? "" : reason));
        // From 0, an increment gives pre 0 and nval 1, so BEGIN is posted. A decrement from 1
        // gives nval 0, so END is posted. Going from 2 to 3 posts COUNTER_CHANGED with 3. A
        // decrement from 0 gives nval -1, which also posts COUNTER_CHANGED.
        if (nval == 0) {
            EventBus.getDefault().postSticky(new SyncStateX(State.END));
        } else if (pre == 0 && i > 0) {
            EventBus.getDefault().postSticky(new SyncStateX(State.BEGIN));
        } else {
            EventBus.getDefault().post(new SyncStateX(State.COUNTER_CHANGED, nval));
        }
    }

    /**
     * Sets zero without posting anything, so the last sticky BEGIN or END event stays in place.
     */
    public static void resetCounter() {
        atomicCounter.set(0);
    }

    public enum State {
        BEGIN,
        FETCHING_LIST,
        LIST_FETCHED,
        FETCHING_ROUTE,
        ROUTE_FETCHED,
        FETCHING_ROADBOOK,
        ROADBOOK_FETCHED,
        FILE_DOWNLOAD_START_WITH_COUNT,
        FILE_DOWNLOAD_WITH_QUEUE,
        FILE_DOWNLOAD_END,
        FILE_DOWNLOAD_ERROR,
        END,
        ERROR,
        HAS_UPDATE,
        ROUTE_DATA,
        COUNTER_CHANGED
    }

    @Override
    public String toString() {
        // Prints the state name, plus " - " and the payload when a payload is present.
        return state.toString() + (something != null ? " - " + something.toString() : "");
    }

    public SyncStateX(State state) {
        this.state = state;
        this.something = null;
    }

    private SyncStateX(State state, Object something) {
        this.state = state;
        this.something = something;
    }

    /**
     * Posts a non-sticky event; the payload can be any object.
     */
    public static void post(State state, Object something) {
        EventBus.getDefault().post(new SyncStateX(state, something));
    }

    public static void postStickyHasUpdate() {
        EventBus.getDefault().postSticky(new SyncStateX(State.HAS_UPDATE));
    }

    public static void postFileDownloadsStart(Integer queue) {
        EventBus.getDefault().post(new SyncStateX(State.FILE_DOWNLOAD_START_WITH_COUNT, queue));
    }

    public static void postFileDownloadQueue(Integer queue) {
        EventBus.getDefault().post(new SyncStateX(State.FILE_DOWNLOAD_WITH_QUEUE, queue));
    }

    public static void postFileDownloadsEnd() {
        EventBus.getDefault().post(new SyncStateX(State.FILE_DOWNLOAD_END));
    }

    public static void postFileDownloadFailed(String url) {
        EventBus.getDefault().post(new SyncStateX(State.FILE_DOWNLOAD_ERROR, url));
    }

    public static void postError(String error) {
        EventBus.getDefault().post(new SyncStateX(State.ERROR, error));
    }

    public static void postRouteData(int routeId) {
        EventBus.getDefault().post(new SyncStateX(State.ROUTE_DATA, routeId));
    }

    public static void syncIncrement(String fromClass) {
        changeCounter(1, fromClass);
    }

    public static void syncDecrement(String fromClass) {
        changeCounter(-1, fromClass);
    }
}

/*
 * Event objects posted on the default EventBus to report sync progress; each carries a State and
 * an optional payload. A static counter tracks outstanding sync work. The first increment from
 * zero posts a sticky BEGIN, reaching zero posts a sticky END, and any other change posts
 * COUNTER_CHANGED with the new value. The other static helpers post single events for updates,
 * file downloads, errors and route data.
 */
package pt.beware.common;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

import static pt.beware.common.SyncState.State.*;

public class SyncState {
  private static final String TAG = CodeUtils.getTag(SyncState.class);
  private static final String TAG2 = TAG + "/counter";
  /**
   * Number of sync tasks in progress, shared by every caller.
   */
  static AtomicInteger atomicCounter = new AtomicInteger();

  public static synchronized void changeCounter(int delta) {
    changeCounter(delta, null);
  }

  /**
   * Synchronized, so a read of previousValue and the following addAndGet are not interleaved with
   * other changeCounter calls. Trace: 0+1 gives 1 and BEGIN; 1+1 gives 2 and COUNTER_CHANGED(2);
   * 2-1 gives COUNTER_CHANGED(1); 1-1 gives 0 and END. Decrementing at zero only warns: the
   * counter goes to -1 and COUNTER_CHANGED(-1) is posted.
   */
  private static synchronized void changeCounter(int delta, String what) {
    if (atomicCounter.get() == 0 && delta < 0) {
      Log.w(TAG, "DECREMENTING COUNTER TO BELOW ZERO. FIX YOUR CALLS!");
    }
    final int previousValue = atomicCounter.get();
    final int value = atomicCounter.addAndGet(delta);
    Log.i(TAG, String.format(" + counter %d > %d %s %s", previousValue, atomicCounter.get(), delta > 0 ? "+" : "-",
        what == null ? "" : what
    ));
    if (value == 0) EventBus.getDefault().postSticky(new SyncState(END));
    else if (previousValue == 0 && delta > 0) EventBus.getDefault().postSticky(new SyncState(BEGIN));
    else EventBus.getDefault().post(new SyncState(COUNTER_CHANGED, value));
  }

  /**
   * Posts no event and does not take the changeCounter lock.
   */
  public static void resetCounter() {
    atomicCounter.set(0);
  }

  @Override public String toString() {
    return state.toString() + (something != null ? " - " + something.toString() : "");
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
    FILE_DOWNLOAD_ERROR,
    FILE_DOWNLOAD_CANCELED,
    FILE_DOWNLOAD_END,
    END,
    ERROR,
    HAS_UPDATE,
    ROUTE_DATA,  // Used to receive an Object containing the route Id whose data was fetched
    COUNTER_CHANGED,
  }

  public final State state;
  /**
   * Optional payload, such as a count, a URL, an error text or a route id.
   */
  public final Object something;

  public SyncState(State state) {
    this.state = state;
    this.something = null;
  }

  /**
   * Private, so payloads are attached only through the static post helpers.
   */
  private SyncState(State state, Object something) {
    this.state = state;
    this.something = something;
  }

  /**
   * Posted non-sticky, so only subscribers registered at that moment receive it.
   */
  public static void post(State state, Object something) {
    EventBus.getDefault().post(new SyncState(state, something));
  }

  /**
   * Sticky, so a subscriber that registers later still receives the last update notice.
   */
  public static void postStickyHasUpdate() {
    EventBus.getDefault().postSticky(new SyncState(HAS_UPDATE));
  }

  public static void postFileDownloadsStart(Integer updatesCount) {
    EventBus.getDefault().post(new SyncState(FILE_DOWNLOAD_START_WITH_COUNT, updatesCount));
  }

  public static void postFileDownloadQueue(Integer queueCount) {
    EventBus.getDefault().post(new SyncState(FILE_DOWNLOAD_WITH_QUEUE, queueCount));
  }

  public static void postFileDownloadsEnd() {
    EventBus.getDefault().post(new SyncState(FILE_DOWNLOAD_END));
  }

  public static void postFileDownloadsCanceled() {
    EventBus.getDefault().post(new SyncState(FILE_DOWNLOAD_CANCELED));
  }

  public static void postFileDownloadFailed(String url) {
    EventBus.getDefault().post(new SyncState(FILE_DOWNLOAD_ERROR, url));
  }

  public static void postError(String error) {
    EventBus.getDefault().post(new SyncState(ERROR, error));
  }

  public static void postRouteData(int routeId) {
    EventBus.getDefault().post(new SyncState(ROUTE_DATA, routeId));
  }

  public static void syncIncrement(String what) {
    SyncState.changeCounter(1, what);
  }

  public static void syncDecrement(String what) {
    SyncState.changeCounter(-1, what);
  }
}

/*
 * Turns sync progress events from the default EventBus into calls of overridable no-op callbacks,
 * and subclasses override only the stages they need. Registration happens in the constructor
 * unless false is passed, and destroy stops delivery.
 */
package pt.beware.RouteCore;

import com.renleren.common.utils.CodeUtils;

import de.greenrobot.event.EventBus;

import pt.beware.common.SyncState;

public abstract class SyncDelegate {
	final protected static String TAG = CodeUtils.getTag(SyncDelegate.class);

	public SyncDelegate(boolean autoRegister) {
		// Registration runs before a subclass constructor body. A sticky event delivered at once
		// can therefore reach overrides before subclass fields are set, and such subclasses can
		// pass false and call register later.
		if (autoRegister) register();
	}

	public SyncDelegate() {
		this(true);
	}

	protected void register() {
		// Sticky registration also delivers the most recent sticky event, so a delegate created
		// mid-sync learns the current state.
		EventBus.getDefault().registerSticky(this);
	}

	public void destroy() {
		// The bus keeps a reference to this object, and keeps invoking its callbacks, until it is
		// unregistered here.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * The Object parameter makes this receive every event posted on the bus. Anything that is not
	 * a SyncState is ignored, as is any state without a case below.
	 */
	public void onEventMainThread(final Object obj) {
		if (obj instanceof SyncState) {
			SyncState data = (SyncState) obj;
			switch (data.state) {
				case BEGIN:
					begin();
					break;
				case FETCHING_LIST:
					fetchingList();
					break;
				case LIST_FETCHED:
					listFetched();
					break;
				case FETCHING_ROUTE:
					// Each case casts the payload to the type its callback expects. A payload of
					// another type throws ClassCastException, while null passes through.
					fetchingRoute((Route) data.something);
					break;
				case ROUTE_FETCHED:
					routeFetched((Route) data.something);
					break;
				case FETCHING_ROADBOOK:
					fetchingRoadbook((Roadbook) data.something);
					break;
				case ROADBOOK_FETCHED:
					roadbookFetched((Roadbook) data.something);
					break;
				case FILE_DOWNLOAD_START_WITH_COUNT:
					totalDownloadCount((Integer) data.something);
					break;
				case FILE_DOWNLOAD_WITH_QUEUE:
					// The payload is unboxed into runningDownloads' int parameter, so this state
					// needs a non-null payload.
					runningDownloads((Integer) data.something);
					break;
				case FILE_DOWNLOAD_END:
					downloadsFinished();
					break;
				case FILE_DOWNLOAD_CANCELED:
					downloadsCanceled();
					break;
				case FILE_DOWNLOAD_ERROR:
					downloadFailed((String) data.something);
					break;
				case END:
					end();
					break;
				case ERROR:
					error((String) data.something);
					break;
				case ROUTE_DATA:
					routeData((Integer) data.something);
					break;
				case COUNTER_CHANGED:
					counterChanged((Integer) data.something);
					break;
			}
		}
	}

	public void begin() { /* override me */
	}

	public void fetchingList() { /* override me */
	}

	public void listFetched() { /* override me */
	}

	public void fetchingRoute(Route route) { /* override me */
	}

	public void routeFetched(Route route) { /* override me */
	}

	public void fetchingRoadbook(Roadbook roadbook) { /* override me */
	}

	public void roadbookFetched(Roadbook roadbook) { /* override me */
	}

	public void totalDownloadCount(Integer count) { /* override me */
	}

	public void runningDownloads(int inQueue) { /* override me */
	}

	public void downloadsFinished() { /* override me */
	}

	public void downloadsCanceled() { /* override me */
	}

	public void downloadFailed(String path) { /* override me */
	}

	public void end() { /* override me */
	}

	public void routeData(Integer routeId) { /* override me */
	}

	public void error(String message) { /* override me */
	}

	public void counterChanged(Integer newValue) { /* override me */
	}

}

/*
 * Shows the regular routes from RouteCoreHelper in a list ordered by each route's order value, and
 * reacts to taps through the adapter's RouteListHandler callback. When started with FROM_INFO
 * true, a tap opens the route's info screen. Otherwise a tap starts RouteActivity for a result
 * with request code 123. If the extras name an existing route to resume, that route is opened
 * straight from onCreate. Results from RouteActivity are passed back to this screen's caller as
 * RESUME_ROUTE with a route id, or as FINISH_ROUTE on cancel.
 */
package pt.beware.mysight.routes;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.util.Comparator;
import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.PinValidationDialog;
import pt.beware.mysight.R;
import pt.beware.mysight.app.BaseHome;
import pt.beware.mysight.info.RouteInfoActivity;
import pt.beware.mysight.utils.Helper;

public class RouteListActivity extends MySightActivity implements BaseRouteListAdapter.RouteListHandler {

	public static final String TAG = CodeUtils.getTag(RouteListActivity.class);

	private List<Route> routes;
	/**
	 * Stays false when the intent has no extras, so taps then open routes rather than info
	 * screens.
	 */
	private boolean fromInfo;

	public static final String ROUTE_TO_RESUME = "routeToResume";
	public static final String FROM_INFO = "fromInfo";
	/**
	 * Result code that, together with request 123 and result extras, makes this screen finish and
	 * hand the route id on as RESUME_ROUTE.
	 */
	public static final int CLOSE = 10;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.routes_screen);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			fromInfo = extras.getBoolean(FROM_INFO, false);
			if (!fromInfo) {
				// -1 is the default meaning no route to resume; an id that getRoute cannot find
				// also opens nothing.
				int routeID = extras.getInt(ROUTE_TO_RESUME, -1);
				Log.v(TAG, "Needed to resume route? Route would be " + routeID);
				if (routeID != -1) {
					Route route = RouteCore.getCore().getRoute(routeID);
					// RouteActivity is started before the list is built; the list is still set up
					// below, so it is in place when the user comes back.
					if (route != null) this.openRoute(this, route.getId());
				}
			}
		}

		getContent();
		setupList();
	}

	@Override
	public void onResume() {
		super.onResume();
		Helper.setScreenName(this, this, "Explora");
	}

	private void getContent() {
		routes = RouteCoreHelper.getRegularRoutesSorted();
	}

	private void setupList() {
		ListView view = (ListView) findViewById(R.id.list);
		view.setDrawingCacheEnabled(true);
		RouteListAdapter adapter = new RouteListAdapter(this, routes, this);
		// Sorts ascending by getOrder: orders 3 and 1 give 3 - 1 = 2, a positive result, so the
		// route with order 1 comes first.
		adapter.sort(new Comparator<Route>() {
			@Override
			public int compare(Route lhs, Route rhs) {
				return lhs.getOrder() - rhs.getOrder();
			}
		});
		view.setAdapter(adapter);
	}

	@Override
	public void onRouteClicked(final Route route) {
		if (fromInfo) {
			Intent intent = new Intent(this, RouteInfoActivity.class);
			intent.putExtra("route", route.getId());
			startActivity(intent);
		} else {
			if (needShowPin()) {
				// The PIN dialog gets the route's original id, while the Runnable opens the route
				// by its regular id.
				showPinDialog(route.getOriginalId(), new Runnable() {
					@Override
					public void run() {
						openRoute(RouteListActivity.this, route.getId());
					}
				});
			} else {
				openRoute(this, route.getId());
			}
		}
	}

	private boolean needShowPin() {
		return false;
	}

	/**
	 * Puts the id under "route" and uses request code 123, which onActivityResult matches; the
	 * activity parameter only serves as the Intent's context.
	 */
	public void openRoute(final RouteListActivity activity, Integer id) {
		Intent intent = new Intent(activity, RouteActivity.class);
		intent.putExtra("route", id);
		startActivityForResult(intent, 123);
	}

	private void showPinDialog(int routeID, Runnable r) {
		PinValidationDialog.createRoutePinDialog(this, routeID, r);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("MySight", "ActivityResult -> RequestCode: " + requestCode + " resultCode: " + resultCode + " CLOSE is:" + CLOSE);
		// The null checks guard the getInt call below; if the extras lack "route", Bundle.getInt
		// yields 0.
		if (requestCode == 123 && resultCode == CLOSE && (data != null) && (data.getExtras() != null)) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("route", data.getExtras().getInt("route"));
			setResult(BaseHome.RESUME_ROUTE, returnIntent);
			finish();
		} else if (requestCode == 123 && resultCode == RESULT_CANCELED) {
			// The result is only set here and this screen stays open, so the caller receives
			// FINISH_ROUTE once this screen later finishes.
			setResult(BaseHome.FINISH_ROUTE);
		}
	}

}

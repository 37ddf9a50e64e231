/*
 * Hosts a running route: it reads the route id from the launching intent and starts location
 * tracking unless tracking is already running for that route. It then shows route, map and AR tabs
 * under a nav bar colored by the route. The on-screen back button and the hardware back key share
 * one listener, which asks before stopping an active route and returns a result to the caller. As
 * MapContentHandler and AR data source it supplies display-route mode, the closest-points AR mode
 * and user tracking, but no single point or point list. Camera clicks and their activity results
 * are handed to InRouteCamera.
 */
package pt.beware.mysight.routes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.GooglePlay;
import com.renleren.common.utils.Log;
import com.renleren.common.widgets.NavBar;
import com.google.android.gms.maps.model.Marker;

import java.util.EnumSet;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.RouteCore.UI.BaseRouteFragment;
import pt.beware.RouteCore.UI.MySightAudioPlayer;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightFlatTabActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.domain.RoutePhoto;
import pt.beware.mysight.domain.RoutesImages;
import pt.beware.mysight.utils.Helper;

public class RouteActivity extends MySightFlatTabActivity implements BaseRouteCoreGoogleMapBridge.MapContentHandler, NavBar.CustomChromeColorDelegate, BaseRouteFragment.RouteDisplayInterface, ArFragment.ARDataSourceDelegate {

	public static final String ROUTE_KEY = "route";
	Route route;
	private RoutesImages images;
	private int result;
	private static RoutePhoto routePhoto;

	@SuppressWarnings("hiding")
	private static final String TAG = CodeUtils.getTag(RouteActivity.class);
	private Context context;
	
	View.OnClickListener backButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// This is the default result; only the dialog's "no" branch replaces it.
			result = RESULT_CANCELED;
			// Alerta para confirmar ao utilizador se ele quer mesmo parar a
			// rota.
			if (MySightLocationManager.getManager().hasStarted()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(RouteActivity.this);
				alert.setTitle(Localization.tf("warning"));
				alert.setMessage(Localization.tf("do_you_want_to_stop"));
				alert.setNegativeButton(Localization.tf("no"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface diag, int arg1) {
						result = RouteListActivity.CLOSE;
						Intent i = new Intent();
						i.putExtra(ROUTE_KEY, route.getId());
						setResult(result, i);
						finish();
					}
				});
				alert.setPositiveButton(Localization.tf("yes"), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface diag, int arg1) {
						MySightLocationManager.getManager().stop();
						MySightLocationManager.getManager().clear();
						RoutePositioning.clear();
						setResult(result);
						finish();
					}
				});
				alert.show();
			} else {
				MySightLocationManager.getManager().stop();
				MySightLocationManager.getManager().clear();
				RoutePositioning.clear();
				finish();
			}
		}
	};

	@Override
	public Route getRoute() {
		return this.route;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getSelectedRoute also stores the route in the field, which the rest of onCreate and
		// later callbacks dereference, so it must run first.
		if (getSelectedRoute() == null) {
			finish();
			return;
		}
		
		Log.put("Route", route.toString());
		
		setContentView(R.layout.route_screen);

		context = this;
		// Display google play installer if google play is not installed in
		// the
		// device.
		GooglePlay.displayGooglePlayInstallerDialog(this);

		// Tracking restarts only when it is stopped, bound to a different route or lacking a
		// positioning instance, so reopening the same running route keeps its progress.
		if (!MySightLocationManager.getManager().hasStarted() || !CodeUtils.equals(MySightLocationManager.getManager().getRoute(), route) || RoutePositioning.getInstance(false) == null) {
			// Start location manager
			MySightAudioPlayer.Listen();
			MySightLocationManager.startNewRoute(route);
		}

		// Set view
		setViewBasedOnRoute();
		setupTabs();
	}

	@Override protected void onResume() {
		super.onResume();
		Helper.setScreenName(context, this, route.getName());
	}
	
	@Override public void onTabChanged(String tabId) {
		super.onTabChanged(tabId);
		// Tab ids are the localized labels, so these must use the same Localization.t keys as
		// setupTabs; the map tab logs viewType 1, the AR tab logs 2 and the route tab logs
		// nothing.
		if (tabId.equals(Localization.t("map"))) {
			Bundle params = new Bundle();
			params.putInt("viewType", 1);
			Helper.logEvent(context, "circuitView", params);
		} else if (tabId.equals(Localization.t("ar_hi"))) {
			Bundle params = new Bundle();
			params.putInt("viewType", 2);
			Helper.logEvent(context, "circuitView", params);
		}
	}

	/***************
	 * RouteList procedures
	 *************/

	private Route getSelectedRoute() {
		// Returns null when the intent has no id (the -1 default), when the core has no such route
		// or when the lookup throws, and onCreate then finishes the activity.
		try {
			Intent i = getIntent();
			int id = i.getIntExtra(ROUTE_KEY, -1);
			if (id == -1) {
				Log.w(TAG, "No Route Selected.");
				return null;
			}

			route = RouteCore.getCore().getRoute(id);

			if (route == null) {
				Log.w(TAG, "Route " + id + " not found.");
				return null;
			}

			return route;
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage(), e);
		}
		return null;
	}

	private void setViewBasedOnRoute() {
		setChromeColor(route.getColor());

		navBar
			.setTitle(route.getName())
			.setColor(route.getColor())
			.setBackButtonClickListener(backButtonClickListener);
		
		navBar.getTitleView().setMaxLines(2);
		navBar.getTitleView().setGravity(Gravity.CENTER);
		
		findViewById(R.id.camera_button).setOnClickListener(cameraClick);
		
		View stop = findViewById(R.id.play_stop_button);
		stop.setSelected(MySightLocationManager.getManager().hasStarted());
		stop.setOnClickListener(stopClick);
	}
	
	private void setupTabs() {
		initialiseTabHost(R.id.realtabcontent);
		
		String title = Localization.t("route");
		setupTab(title, R.drawable.route_button, RouteFragment.class);
		setupTab(Localization.t("map"), R.drawable.map_button, MySightMapFragment.class);
		setupTab(Localization.t("ar_hi"), R.drawable.ar_button, ArFragment.class);
		
		// report the initially selected tab
		onTabChanged(title);
		
		// 5 closest points max
		ArFragment.MAX_POINTS = 5;
	}

	public MySightMapFragment getMap() {
		// The fragment is found by the localized map label, and the cast assumes that tag always
		// holds a MySightMapFragment.
		Fragment f = getSupportFragmentManager().findFragmentByTag(Localization.t("map"));
		if (f != null) return (MySightMapFragment) f;
		return null;
	}

	/**
	 * Toggles tracking from the button's selected state, which setViewBasedOnRoute initializes
	 * from hasStarted: selected stops tracking and audio, unselected starts tracking.
	 */
	static View.OnClickListener stopClick = new View.OnClickListener() {

		public void onClick(View v) {
			if (v.isSelected()) {
				MySightLocationManager.getManager().stop();
				v.setSelected(false);
				MySightAudioPlayer.stop();
			} else {
				MySightLocationManager.getManager().start();
				v.setSelected(true);
			}
		}
	};

	View.OnClickListener cameraClick = new View.OnClickListener() {

		public void onClick(View v) {
			Log.v("MySight","Going to take a beautiful picture");
			InRouteCamera.takeABeautifulPicture(RouteActivity.this);
		}
	};

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		InRouteCamera.onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * These accessors return null because this activity shows a whole route rather than one point
	 * or a point list.
	 */
	@Override public EnumSet<Point.PointType> getPoiTypes() {
		return null;
	}

	@Override public void markerClicked(Marker marker) {}

	@Override public void routePointClicked(Point p) {
		// Only route points open a PointActivity; any other point is ignored.
		if (p instanceof RoutePoint) {
			startActivity(PointActivity.getIntent(this, route, ((RoutePoint) p), false));
		}
	}

	@Override public Point getPoint() {
		return null;
	}

	@Override public RoutePoint getRoutePoint() {
		return null;
	}

	@Override public List<Point> getPoints() {
		return null;
	}

	@Override public BaseRouteCoreGoogleMapBridge.MapContentType getMapMode() {
		return BaseRouteCoreGoogleMapBridge.MapContentType.DISPLAY_ROUTE;
	}

	@Override public ArFragment.ARMode getArMode() {
		return ArFragment.ARMode.CLOSEST_POINTS;
	}

	@Override public boolean shouldTrackUser() {
		return true;
	}

	@Override public int getColor() {
		return route.getColor();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// The hardware back key goes through the same confirmation flow; the listener never
			// reads its view argument, so null is passed.
			backButtonClickListener.onClick(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

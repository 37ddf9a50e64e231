/*
 * A screen that turns a photo already saved in the media directory into a user point of interest,
 * attached to one of the routes named in the launching intent. onCreate reads the file name, a
 * JSON list of route ids and an optional stop id, then resolves the routes and draws the photo
 * once layout is done. Tapping the route or stop label slides up one shared picker panel, filled
 * by RoutesAdapter or PointsAdapter. A tap on a row writes selectedRoute or pointID and slides the
 * panel back down. The save handler checks title, route and stop, then builds a UserPoint with a
 * new descending id kept in Metadata, adds it to the route and persists it. It may also share the
 * point, and it returns the stop id as the activity result.
 */
package pt.beware.mysight.routes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ShareHelper;
import com.renleren.common.utils.UIL;
import com.google.android.gms.location.LocationListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import pt.beware.RouteCore.Metadata;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.UserPoint;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.gallery.GalleryUtils;
import pt.beware.mysight.utils.Helper;

/**
 * onLocationChanged hands each update to getLastLocation(Location), which only stores it in
 * myLocation and relabels the save button.
 */
public class CreatePOIActivity extends MySightActivity implements LocationListener {


	/**
	 * Metadata key for the last user POI id handed out; each save reads it, decrements it and
	 * writes it back before using it.
	 */
	public static final String LAST_USER_POI_ID_KEY = "last_user_poi_id";
	/**
	 * Result extra holding the id of the stop the new point was attached to.
	 */
	public static final String ROUTE_POINT_FOR_PHOTO_KEY = "route_point_to_save_in_photo";
	private static final String TAG = CodeUtils.getTag(CreatePOIActivity.class);

	/**
	 * Intent extra holding a JSON array of original route ids, such as "[3,7]", parsed with Gson
	 * in onCreate.
	 */
	public static final String ROUTES_ID_KEY = "routesIDs";
	public static final String POINT_ID_KEY = "pointID";
	public static final String FILENAME_KEY = "filename";
	private EditText description_et;
	private EditText title_et;
	private TextView route_point_tv;
	private TextView route_tv;

	/**
	 * Zero means no stop chosen; save then falls back to the route positioning's current stop, and
	 * PointsAdapter highlights the row whose id equals this value.
	 */
	private int pointID = 0;
	/**
	 * Stays null until exactly one route arrives in the intent or the user picks one in the route
	 * picker; save refuses to run while it is null.
	 */
	private Route selectedRoute;
	private LinearLayout picker;
	private ListView listRoutePoints;
	private ListView listRoutes;
	/**
	 * Set when either picker opens and cleared as soon as cancelPicker starts, so a back press
	 * closes the panel instead of the screen.
	 */
	private boolean picker_activated = false;
	private Location myLocation;
	private Button save_bt;
	private CheckBox facebook_check;
	/**
	 * The picker's bottom margin from the layout file, captured in onCreate and restored by
	 * cancelPicker; opening the picker sets the margin to zero.
	 */
	private int bottom_margin;
	private ArrayList<Route> routes;
	private File photoFile;
	private String image_name;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_poi);

		context = this;
		navBar.setTitle(Localization.t("new_point_of_interest"));
		tt(R.id.choose_stop_title);

		// Without a file name no view is wired up and the screen closes at once.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(FILENAME_KEY)) {

			route_point_tv = (TextView) findViewById(R.id.point_name);
			route_tv = (TextView) findViewById(R.id.route_name);
			picker = (LinearLayout) findViewById(R.id.picker);
			listRoutePoints = (ListView) findViewById(R.id.list);
			listRoutes = (ListView) findViewById(R.id.list_routes);
			ImageView image = (ImageView) findViewById(R.id.image);
			save_bt = (Button) findViewById(R.id.save);
			title_et = (EditText) findViewById(R.id.poi_title);
			description_et = (EditText) findViewById(R.id.description);
			facebook_check = (CheckBox) findViewById(R.id.post_to_facebook);

			image_name = getIntent().getExtras().getString(FILENAME_KEY);
			pointID = getIntent().getExtras().getInt(POINT_ID_KEY);
			routes = new ArrayList<>();
			String routesIDs_string = getIntent().getExtras().getString(ROUTES_ID_KEY);
			// A missing or empty route list closes the screen before any listener is attached.
			if (routesIDs_string==null || routesIDs_string.length()<=0) {
				Log.e(TAG,new RuntimeException("No routes sent"));
				finish();
				return;
			}
			// For "[3,7]" this yields two ids, each resolved with getRouteByOriginalId and added
			// in order.
			ArrayList<Integer> routesIDs = new Gson().fromJson(routesIDs_string, new TypeToken<List<Integer>>(){}.getType());
			if (routesIDs != null) {
				for (Integer routesID : routesIDs) {
					routes.add(RouteCore.getRouteByOriginalId(routesID));
				}
			}
			if (routes.size()==0) {
				Log.e(TAG,new RuntimeException("No routes sent"));
				finish();
				return;
			} else if (routes.size()==1) {
				selectedRoute= routes.get(0);
				route_tv.setText(selectedRoute.getName());
			}

			route_tv.setOnClickListener(change_routes_action);

			route_point_tv.setOnClickListener(change_route_points_action);

			// The layout hints hold localization keys; appending "" turns each CharSequence hint
			// into the String key passed to Localization.t.
			route_point_tv.setHint(Localization.t(route_point_tv.getHint()+""));
			route_tv.setHint(Localization.t(route_tv.getHint()+""));

			save_bt.setOnClickListener(save_action);
			title_et.setHint(Localization.t(title_et.getHint()+""));
			description_et.setHint(Localization.t(description_et.getHint()+""));

			tt(save_bt);

			// The decode size and the matrix come from the view's laid-out width and height, so
			// this work waits for layout. photoFile is assigned only here and stays null until this runs.
			CodeUtils.runOnGlobalLayout(image, new CodeUtils.RunnableWithView<ImageView>() {
				@Override
				public void run(ImageView iv) {
					photoFile = new File(GalleryUtils.getOutputMediaDir(), image_name);
					Bitmap croppedBitmap = UIL.loadSync(UIL.getUri(photoFile), iv.getWidth(), iv.getHeight());

					Log.v("MySight", "ImageView w:" + iv.getWidth() + " h:" + iv.getHeight());
					Log.v("MySight", "Bitmap w:" + croppedBitmap.getWidth() + " h:" + croppedBitmap.getHeight());

					int bitmap_width = croppedBitmap.getWidth(), bitmap_height = croppedBitmap.getHeight();
					// Both ratios are view size over bitmap size, and the larger one is kept so
					// the bitmap covers the whole view and overflows on one axis.
					float scale_width = (float) iv.getWidth() / (float) bitmap_width;
					float scale_height = (float) iv.getHeight() / (float) bitmap_height;
					// For a 400x300 view and a 200x200 bitmap, the ratios are 2 and 1.5, so scale
					// is 2 and the bitmap is drawn at 400x400.
					float scale = Math.max(scale_height, scale_width);

					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
					// Centres the scaled bitmap: in the 400x300 example the shift is (0, -50), so
					// 50 pixels are cut from the top and from the bottom.
					matrix.postTranslate((iv.getWidth() - ((float) bitmap_width) * scale) / 2, (iv.getHeight() - ((float) bitmap_height) * scale) / 2);

					Log.v("MySight", "Scale: " + scale);

					iv.setScaleType(ImageView.ScaleType.MATRIX);
					iv.setImageBitmap(croppedBitmap);
					iv.setImageMatrix(matrix);
				}
			});

			// A stop id that is not found, with only one route, falls back to that route's first
			// stop, and pointID is updated so save uses it; with several routes the stop label
			// stays empty.
			RoutePoint point = RouteCore.getRoutePointById(pointID);
			if (point == null && routes.size()==1) {
				point = routes.get(0).getRoutePoints().get(0);
				pointID=point.getId();
			}
			if (point != null) {
				route_point_tv.setText(point.getName());
			}
			// Read before any picker animation runs, so it holds the layout's own margin.
			bottom_margin = ((RelativeLayout.LayoutParams) picker.getLayoutParams()).bottomMargin;
		} else {
			Log.e(TAG,new RuntimeException("No 'filename' defined!"));
			finish();
		}
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		if (picker_activated) {
			cancelPicker();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Plays picker_out with fill-after so the panel stays where the animation ends. Once it ends,
	 * the original margin is restored and the animation cleared, which hands position back to the
	 * layout. The stop list is then redrawn so its highlight follows a newly chosen pointID.
	 */
	private void cancelPicker() {
		Animation go_down_animation = AnimationUtils.loadAnimation(CreatePOIActivity.this, R.anim.picker_out);
		go_down_animation.setFillAfter(true);
		picker_activated = false;
		go_down_animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) picker.getLayoutParams();
				p.bottomMargin = bottom_margin;
				picker.setLayoutParams(p);
				picker.clearAnimation();
				if (listRoutePoints.getAdapter() != null) {
					((PointsAdapter) listRoutePoints.getAdapter()).notifyDataSetChanged();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		picker.startAnimation(go_down_animation);
	}

	/**
	 * Opens the picker on the stops of the selected route and does nothing while no route is
	 * chosen; a new adapter is built on each open, so the list always matches the current route.
	 */
	private View.OnClickListener change_route_points_action = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (selectedRoute == null) return;

			PointsAdapter adapter = new PointsAdapter(context, selectedRoute.getRoutePoints());
			listRoutePoints.setAdapter(adapter);

			picker.setVisibility(View.VISIBLE);
			listRoutes.setVisibility(View.GONE);
			listRoutePoints.setVisibility(View.VISIBLE);
			Animation go_up_animation = AnimationUtils.loadAnimation(CreatePOIActivity.this, R.anim.picker_in);
			go_up_animation.setFillAfter(true);
			picker_activated = true;
			go_up_animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) picker.getLayoutParams();
					// With the margin at zero the panel stays raised after the filled animation is
					// cleared.
					p.bottomMargin = 0;
					picker.setLayoutParams(p);
					picker.clearAnimation();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			picker.startAnimation(go_up_animation);
		}
	};
	/**
	 * Opens the same panel on the route list, hiding the stop list; the adapter is rebuilt from
	 * routes on each open.
	 */
	private View.OnClickListener change_routes_action = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RoutesAdapter adapter = new RoutesAdapter(context, routes);
			listRoutes.setAdapter(adapter);

			picker.setVisibility(View.VISIBLE);
			listRoutes.setVisibility(View.VISIBLE);
			listRoutePoints.setVisibility(View.GONE);
			Animation go_up_animation = AnimationUtils.loadAnimation(CreatePOIActivity.this, R.anim.picker_in);
			go_up_animation.setFillAfter(true);
			picker_activated = true;
			go_up_animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) picker.getLayoutParams();
					p.bottomMargin = 0;
					picker.setLayoutParams(p);
					picker.clearAnimation();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			picker.startAnimation(go_up_animation);
		}
	};
	/**
	 * Returns the manager's cached location at once, possibly null. When none is cached, it adds a
	 * Bolts continuation that passes the location task's result to the overload once the task
	 * succeeds. Either way, the button text switches to "save_point" only when a location arrives.
	 */
	public Location getLastLocation() {
		Location location = MySightLocationManager.getManager().getLastLocation();
		if (location != null) {
			Log.v("MySight", "Got latest location.");
			myLocation = location;
			save_bt.setText(Localization.t("save_point"));
		} else {
			MySightLocationManager.getManager().getLastLocationTask().onSuccess(new Continuation<Location, Void>() {
				@Override
				public Void then(Task<Location> task) throws Exception {
					getLastLocation(task.getResult());
					return null;
				}
			});
		}
		return location;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Stores whatever it gets, null included, but relabels the button only for a non-null
	 * location.
	 */
	public void getLastLocation(Location l){
		myLocation = l;
		if (myLocation != null) {
			Log.v("MySight", "Got last location (location).");
			myLocation = l;
			save_bt.setText(Localization.t("save_point"));
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		getLastLocation(location);
	}

	private View.OnClickListener save_action = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Checks run in order: title, then route, then stop. A stop is required only when no
			// route positioning instance exists, because otherwise its current stop is used.
			if ("".equals(title_et.getText().toString())) {
				Toast.makeText(CreatePOIActivity.this, Localization.t("new_point_needs_name"), Toast.LENGTH_SHORT).show();
			} else if (selectedRoute==null) {
				Toast.makeText(CreatePOIActivity.this, Localization.t("new_poi_needs_route"), Toast.LENGTH_SHORT).show();
			} else if (pointID == 0 && RoutePositioning.getInstance() == null) {
				Toast.makeText(CreatePOIActivity.this, Localization.t("new_poi_needs_point"), Toast.LENGTH_SHORT).show();
			} else {

				RoutePoint routePoint;
				// pointID 0 with active positioning takes the positioning's current stop; any
				// other pointID must resolve to a stored stop or the assertion fails.
				if (pointID == 0 && RoutePositioning.getInstance() != null) {
					routePoint = RoutePositioning.getOrFail().getCurrentStop();
				} else {
					routePoint = RouteCore.getRoutePointById(pointID);
					Assert.assertNotNull(routePoint);
				}

				// A position from route positioning replaces any location received through the
				// listener.
				if (RoutePositioning.getInstance() != null)
					myLocation = RoutePositioning.getOrFail().getCurrentLocation();

				// fall back to the stop's location
				if (myLocation == null)
					myLocation = routePoint.getLocation();

				if (myLocation != null) {
					save_bt.setText(Localization.t("save_point"));
				}
				// Kept in the manager's file, from which user points return after a content update; its
				// id is replaced by the countdown below.
				UserPoint p = UserPoint.Manager.create();
				// user POI ids count down from Integer.MAX_VALUE
				Integer stored_id = (Integer) Metadata.getMetadata().get(LAST_USER_POI_ID_KEY);
				// With nothing stored the first id is Integer.MAX_VALUE - 1 = 2147483646, the next
				// save gives 2147483645, and so on.
				int last_id = (stored_id == null ? Integer.MAX_VALUE : stored_id) - 1;
				Metadata.getMetadata().put(LAST_USER_POI_ID_KEY, last_id);
				p.setId(last_id);
				p.setCodeDescription(description_et.getText().toString());
				p.setCodeName(title_et.getText().toString());
				p.setLatitude(myLocation.getLatitude());
				p.setLongitude(myLocation.getLongitude());
				p.setPointType(Point.PointType.user);
				// The photo's file name becomes the point's only gallery entry, and its icon list
				// holds the single value "other".
				ArrayList<String> imgs = new ArrayList<>(1);
				imgs.add(image_name);
				p.getMultimedia().put("gallery", imgs);
				imgs = new ArrayList<>(1);
				imgs.add("other");
				p.getMultimedia().put("icon", imgs);
				Log.v("MySight", "Saving POI " + last_id + " to "+routePoint.getName());
				// The closest stop and prepareUpdate are set before the point is added to the
				// route, and all user points are saved only after that.
				p.setClosestPoint(routePoint);
				p.prepareUpdate();
				selectedRoute.addAPoi(p);
				UserPoint.Manager.saveUserPoints();
				// Shares the title with photoFile, which was set in the layout callback in
				// onCreate.
				if (facebook_check.isChecked()) {
					ShareHelper.shareTextImage(CreatePOIActivity.this, "YOUR_FACEBOOK_APP_ID", p.getCodeName(), photoFile);
				}

				Intent output = new Intent();
				// The stop the point was filed under, also when it came from route positioning.
				output.putExtra(ROUTE_POINT_FOR_PHOTO_KEY, routePoint.getId());
				setResult(RESULT_OK, output);

				// Logs a "pointCreated" event that records whether the share box was ticked.
				Bundle b = new Bundle();
				b.putBoolean("sharePoint",facebook_check.isChecked());
				Helper.logEvent(context,"pointCreated",b);

				finish();
			}
		}
	};

	/**
	 * Lists the routes passed in and shades the row whose id equals the selected route's id;
	 * getView reads its own copy in values.
	 */
	public class RoutesAdapter extends ArrayAdapter<Route> {

		Context context;
		int layoutResourceId = R.layout.poi_point_item;
		ArrayList<Route> values;

		public RoutesAdapter(Context context, List<Route> routes) {
			super(context, R.layout.poi_point_item, routes);
			this.context = context;
			values = new ArrayList<>();
			values.addAll(routes);
		}

		public void update() {
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Route item = values.get(position);

			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(layoutResourceId, parent, false);
			}

			final View row = convertView;

			if (selectedRoute != null && item.getId().equals(selectedRoute.getId())) {
				row.setBackgroundResource(R.drawable.light_gray_color);
			} else {
				row.setBackgroundResource(R.drawable.white_color);
			}


			final TextView name = (TextView) row.findViewById(R.id.name);
			name.setText(item.getName());

			ImageView imgView = (ImageView) row.findViewById(R.id.icon);
			// Each row's first gallery image is loaded synchronously, at 100 by 100, every time
			// the row is drawn.
			Bitmap bmp = UIL.loadSyncDP(item.getMultimedia().getFirst("gallery"), 100, 100);

			imgView.setImageBitmap(bmp);

			// Choosing a route resets pointID to 0 and clears the stop label, since the old stop
			// belonged to the previous route; save then needs a new stop or route positioning.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marks the tapped row at once; the route list gets a new adapter the next
					// time it opens.
					row.setBackgroundResource(R.drawable.light_gray_color);
					selectedRoute = item;
					route_tv.setText(selectedRoute.getName());
					pointID = 0; // reset point!
					route_point_tv.setText("");
					cancelPicker();

				}
			});

			return convertView;
		}

	}

	/**
	 * Lists the stops of one route and shades the row whose id equals pointID, so the current
	 * choice stays visible when the picker reopens.
	 */
	public class PointsAdapter extends ArrayAdapter<RoutePoint> {

		Context context;
		int layoutResourceId = R.layout.poi_point_item;
		ArrayList<RoutePoint> values;

		public PointsAdapter(Context context, List<RoutePoint> points) {
			super(context, R.layout.poi_point_item, points);
			this.context = context;
			values = new ArrayList<>();
			values.addAll(points);
		}

		public void update() {
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final RoutePoint item = values.get(position);

			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(layoutResourceId, parent, false);
			}

			final View row = convertView;

			if (item.getId() == pointID) {
				row.setBackgroundResource(R.drawable.light_gray_color);
			} else {
				row.setBackgroundResource(R.drawable.white_color);
			}


			final TextView name = (TextView) row.findViewById(R.id.name);
			name.setText(item.getName());


			ImageView imgView = (ImageView) row.findViewById(R.id.icon);
			Bitmap bmp = UIL.loadSyncDP(item.getMultimedia().getFirst("gallery"), 100, 100);

			imgView.setImageBitmap(bmp);

			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					row.setBackgroundResource(R.drawable.light_gray_color);
					// The new pointID is shown as soon as cancelPicker's animation ends and its
					// notifyDataSetChanged redraws the list.
					pointID = item.getId();
					route_point_tv.setText(item.getName());
					cancelPicker();
				}
			});

			return convertView;
		}

	}

}

/*
 * Builds one list row per Route, filling in a banner colour, the name, stop count, duration, a
 * gallery image and an optional buy button. Recycled rows keep a ViewIndex holder in their view
 * tag, so findViewById runs only when a row is first inflated. Each bind resets every field that
 * depends on the route, because a recycled row may still show another route's values. Typefaces
 * and tap forwarding to the RouteListHandler happen only when the adapter was built through the
 * MySightActivity constructor.
 */
package pt.beware.mysight.routes;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;

import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.utils.Helper;

public class RouteListAdapter extends BaseRouteListAdapter {

	/**
	 * Shared typeface keys applied in getView, one to the name and one to the other labels;
	 * nothing in this class assigns them.
	 */
	public static Enum NAME_TYPEFACE, OTHER_TYPEFACE;
	/**
	 * Overwritten on every bind, so it only holds the gallery path of the row bound most recently.
	 */
	private String image;
	private static final String TAG = CodeUtils.getTag(RouteListAdapter.class);
	/**
	 * Set only by the MySightActivity constructor; with the Context constructor it stays null, and
	 * getView then skips typefaces and click listeners.
	 */
	private Activity activity;

	public RouteListAdapter(MySightActivity activity, List<Route> routes, RouteListHandler handler) {
		super(activity, routes, handler);
		this.activity = activity;
	}
	
	public RouteListAdapter(Context context, List<Route> routes, RouteListHandler handler) {
		super(context, routes, handler);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewIndex index;
		if (convertView != null) {
			// A recycled row carries the ViewIndex that was stored in its tag when it was inflated
			// below.
			index = (ViewIndex) convertView.getTag();
		} else {
			convertView = layoutInflater.inflate(R.layout.routes_item, parent, false);
			index = new ViewIndex();
			index.banner = (ViewGroup) convertView.findViewById(R.id.top_banner);
			index.name = (TextView) convertView.findViewById(R.id.route_name);
			index.image = (ImageView) convertView.findViewById(R.id.image);
			index.stopCount = (TextView) convertView.findViewById(R.id.nr_stops);
			index.duration = (TextView) convertView.findViewById(R.id.duration);
            index.buyButton = (Button) convertView.findViewById(R.id.buy_bt);
			index.durationIcon = (ImageView) convertView.findViewById(R.id.icon_duration);
			index.durationLabel = (TextView) convertView.findViewById(R.id.duration_lbl);
			index.playImg = (ImageView) convertView.findViewById(R.id.play_img);
			convertView.setTag(index);
		}

		final Route route = getItem(position);

		Bitmap bitmap;

		int color = route.getColor();
		// -1 marks a route without its own colour and leaves the banner colour unchanged; the cast
		// requires the banner background to be a GradientDrawable.
		if (color != -1) {
			GradientDrawable bg = (GradientDrawable) index.banner.getBackground();
			bg.setColor(color);
		}
		String name = route.getName();
		index.name.setText(name);
		// Names of 20 or more characters on normal-size screens drop to 18sp. For example, a
		// 24-character name gets 18sp on a normal screen but keeps 20sp on a large one. Both
		// branches set a size, so a recycled row never keeps the previous size.
		if ((name.length() >= 20) && (ImageUtils.getScreenLayout() == Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
			index.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		} else {
			index.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}

        // Only a positive booking id shows the button, and the listener captures this row's route.
        // Setting GONE in the other branch hides a button left visible by a recycled row.
        if (route.getId4Booking() > 0) {
            index.buyButton.setVisibility(View.VISIBLE);
            index.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Helper.openBuyWebview(activity,route.getId4Booking());
                }
            });
        } else {
            index.buyButton.setVisibility(View.GONE);
        }
        // These three views are set the same way on every bind, whatever the route.
        index.durationIcon.setVisibility(View.GONE);
        index.durationLabel.setVisibility(View.VISIBLE);
        index.durationLabel.setText(Localization.t("duration_lbl"));

        index.playImg.setVisibility(View.GONE);
		// Only the first gallery entry is used.
		image = route.getMultimedia().getFirst("gallery");
		if (image != null) {
			Log.v(TAG, "gallery image: " + image);
			// The image loads synchronously at 500 by 500, so the bind waits for it. A failed load
			// falls back to the same placeholder as a route with no gallery image.
			bitmap = UIL.loadSyncDP(image, 500, 500);
			if (bitmap != null) {
				index.image.setImageBitmap(bitmap);
			} else {
				bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.photo_placeholder);
				index.image.setImageBitmap(bitmap);
			}
		} else {
			bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.photo_placeholder);
			index.image.setImageBitmap(bitmap);
		}
		// Prepending an empty string turns the int into text; passing an int to setText would be
		// read as a string resource id.
		index.stopCount.setText("" + route.getStopCount());
		index.duration.setText(route.getExecTime());

		if (activity != null) {
			TypeFaceManager.setTypeFace(NAME_TYPEFACE, index.name);
			TypeFaceManager.setTypeFace(OTHER_TYPEFACE, index.duration, index.stopCount, index.durationLabel);

			if (handler != null) {
				// A fresh listener on each bind replaces the one a recycled row held, so a tap
				// always reports the route currently shown.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handler.onRouteClicked(route);
					}
				});
			}
		}

		return convertView;
	}

	/**
	 * Child views of one row, looked up once at inflation and reused on every bind.
	 */
	class ViewIndex {
		ViewGroup banner;
		ImageView image;
		TextView name;
		TextView stopCount;
		TextView duration;
		Button buyButton;
		ImageView durationIcon;
		TextView durationLabel;
		ImageView playImg;
	}
}

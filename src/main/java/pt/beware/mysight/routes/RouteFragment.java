/*
 * Customizes the base route diagram for RouteActivity, supplying the layout, the left margin, the
 * stop height and DiagramStop views. When a publicity point is entered, it shows a timed banner.
 * It caches a location marker in the route color and opens PointActivity for tapped stops.
 */
package pt.beware.mysight.routes;

import android.content.Context;
import android.graphics.Bitmap;

import com.renleren.common.utils.ImageUtils;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseDiagramStop;
import pt.beware.RouteCore.UI.BaseRouteFragment;
import pt.beware.mysight.R;

/**
 * Displays a route for the {@link RouteActivity}.
 */
public class RouteFragment extends BaseRouteFragment {

	static {
		// The static block sets the base class layout before any instance inflates it.
		layout_id = R.layout.route_fragment;
	}
	
	@Override protected int getLeftMargin() {
		return ImageUtils.dp2px(8);
	}
	
	@Override protected int getViewHeight() {
		return DiagramStop.heightPX;
	}
	
	@Override protected BaseDiagramStop makeDiagramStop(Context context, BaseDiagramStop point) {
		return new DiagramStop(context, point);
	}

	private void displayPub(Point p) {
		RoutePublicity publicity = new RoutePublicity(getActivity());
		publicity.setText(p.getName() +"\n"+p.getDescription());
		publicity.setColor(route.getColor());
		publicity.setImage(p.getFirstGallery());
		scrollParent.addView(publicity);
		// The banner is appended to the scroll container and animated in and back out, with 5000
		// passed as the duration.
		publicity.animateInAndOut(5000);
	}

	@Override public void onEnteringPoint(final Point point) {
		if (point.isOfType("publicity")) {
			displayPub(point);
		}
	}

	private Bitmap locationBitmap;
	@Override public Bitmap getLocationBitmap() {
		// The bitmap is built once, at size 30 in the route color, and reused after that.
		if (locationBitmap == null) locationBitmap = IconMaker.drawLocationBitmap(30, route.getColor());
		return locationBitmap;
	}

	@Override public void onClick(Route route, RoutePoint point) {
		// The last flag tells PointActivity whether this fragment's host is a RouteActivity.
		startActivity(PointActivity.getIntent(getActivity(), route, point, getActivity() instanceof RouteActivity));
	}
}

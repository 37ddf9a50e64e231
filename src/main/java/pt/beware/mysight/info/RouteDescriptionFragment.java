/*
 * The description tab of a route. It gets the route from the host activity, which must implement
 * RouteDisplayInterface, and shows a gallery with one image and name per stop above the route
 * description text. Tapping a gallery page uses the page's index into route.getAllStops() to open
 * that stop in PointActivity. If the host has no route, the fragment finishes the host and returns
 * no view.
 */
package pt.beware.mysight.info;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;

import java.io.File;
import java.util.ArrayList;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseRouteFragment;
import pt.beware.mysight.MySightFragment;
import pt.beware.mysight.R;
import pt.beware.mysight.routes.PointActivity;
import pt.beware.mysight.utils.GalleryWithStuff;

/**
 * "Description" Fragment for {@link RouteInfoActivity}
 */
public class RouteDescriptionFragment extends MySightFragment {

    private static final String TAG = CodeUtils.getTag(RouteDescriptionFragment.class);

    private Route route;

    /**
     * Set in onCreateView; the cast throws ClassCastException if the host activity does not
     * implement this interface.
     */
    private BaseRouteFragment.RouteDisplayInterface activity;

    /**
     * Typeface for the description text, applied once the view is created.
     */
    public static Enum TYPEFACE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        activity = (BaseRouteFragment.RouteDisplayInterface) getActivity();
        route = activity.getRoute();

        // Finishes the host and returns a null view, so nothing is shown for a missing route.
        if (route == null) {
            Log.w(TAG, "onCreateView: No Route!");
            getActivity().finish();
            return null;
        }

        View view = inflater.inflate(R.layout.route_description_screen, container, false);

        // files, names and getAllStops() share the same order, so index i refers to the same stop
        // in all three. The click listener depends on that.
        ArrayList<File> files = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        SparseArray<RoutePoint> points = route.getAllStops();
        for (int i = 0; i < points.size(); i++) {
            RoutePoint p = points.valueAt(i);
            files.add(p.getMultimedia().getFirstFile("gallery"));
            names.add(p.getName());
        }
        GalleryWithStuff gallery = (GalleryWithStuff) view.findViewById(R.id.galleryWithStuff);
        gallery.setOnClickListener(clickListener);
        gallery.setColor(route.getColor());
        gallery.setImageOverlay(R.drawable.i);
        gallery.setupWithImageList(files, names);

        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setTypeface(TypeFaceManager.getTypeFace(TYPEFACE));
        textView.setText(route.getDescription());

        return view;
    }

    /**
     * Reads route at click time, so it depends on onCreateView having already set it.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The clicked page's tag is its Integer index, in the order the pages were built.
            RoutePoint point = route.getAllStops().valueAt((Integer) view.getTag());
            goToPoint(point);
        }
    };

    /**
     * Opens the given stop of this fragment's route in PointActivity.
     */
    public void goToPoint(RoutePoint point) {
        startActivity(PointActivity.getIntent(getActivity(), route, point, false));
    }

}

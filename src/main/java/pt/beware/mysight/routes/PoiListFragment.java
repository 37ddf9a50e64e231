/*
 * Lists the points of interest closest to the hosting PointActivity's route point, one row per
 * point. onCreateView reads the route point from the activity, queries its closest POI and user
 * points, and hands a copy to an ArrayAdapter. The adapter's getView fills each recycled row with
 * the point's name and icon, its description, an optional gallery photo scaled to the screen
 * width, and a booking button. Typefaces come from the static fields, read again on every row
 * bind.
 */
package pt.beware.mysight.routes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;

import java.util.ArrayList;
import java.util.Collection;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightFragment;
import pt.beware.mysight.MySightPOI;
import pt.beware.mysight.R;
import pt.beware.mysight.utils.Helper;

public class PoiListFragment extends MySightFragment {

    /**
     * Public static typeface keys set from outside this class; they are applied to the title and
     * text of each row in getView.
     */
    public static Enum TITLE_TYPEFACE;
    public static Enum TYPEFACE;
    private static final String TAG = CodeUtils.getTag(PoiListFragment.class);
    private RoutePoint routePoint;
    private Collection<Point> pois;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container the fragment returns no view and skips the point lookup
        // entirely.
        if (container == null) {
            return null;
        }

        // The host must be a PointActivity, otherwise this cast throws.
        routePoint = ((PointActivity) getActivity()).getRoutePoint();
        pois = routePoint.getClosestPoisOfType(Point.PointType.POI, Point.PointType.user);

        final ListView listView;
        listView = (ListView) inflater.inflate(R.layout.list_layout, container, false);

        // The collection is copied into a new ArrayList because ArrayAdapter takes a List.
        final PoiListAdapter arrayAdapter = new PoiListAdapter(listView.getContext(), new ArrayList<Point>(pois));

        listView.setAdapter(arrayAdapter);

        listView.setSelector(R.color.Transparent);

        return listView;
    }

    class PoiListAdapter extends ArrayAdapter<Point> {
        private final LayoutInflater layoutInflater;

        public PoiListAdapter(Context context, ArrayList<Point> pointArrayList) {
            super(context, R.layout.poi_item, pointArrayList);
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, so every field below must be set or reset for each
            // position.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.poi_item, parent, false);
            }

            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView text = (TextView) convertView.findViewById(R.id.text);
            ImageView image = (ImageView) convertView.findViewById(R.id.image);

            TypeFaceManager.setTypeFace(TITLE_TYPEFACE, title);
            TypeFaceManager.setTypeFace(TYPEFACE, text);

            final Point poi = getItem(position);
            Button btn = (Button) convertView.findViewById(R.id.buyHereBtn);

            // The button is updated only when the point has a booking id: a positive id shows it
            // and opens the buy web view for that id, zero or a negative id hides it.
            if(poi.getId4Booking() != null) {
                if(poi.getId4Booking() > 0) {
                    btn.setVisibility(View.VISIBLE);
                    btn.setText(Localization.tf("buy_hi","buy_hi"));
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Helper.openBuyWebview(getActivity(), poi.getId4Booking());
                        }
                    });
                }
                else
                    btn.setVisibility(View.GONE);
            }

            title.setTextColor(getContext().getResources().getColor(R.color.abc_primary_text_material_light));
            text.setTextColor(getContext().getResources().getColor(R.color.abc_primary_text_material_light));

            title.setText(poi.getName());
            Bitmap markerIcon = MySightPOI.iconForPOI(getContext(), poi);
            title.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), markerIcon), null, null, null);

            String content = poi.getDescription();
            // A null description hides the text view; the VISIBLE branch is needed to restore rows
            // that were hidden before being recycled.
            if (content == null) {
                text.setVisibility(View.GONE);
            } else {
                text.setVisibility(View.VISIBLE);
                text.setText(content);
            }

            // Available width is the screen width minus the row's left and right padding.
            int width = ImageUtils.getDisplayMetrics().widthPixels - convertView.getPaddingLeft() - convertView.getPaddingRight();

            // Keeps a 500:374 aspect ratio; for example a width of 1000 gives 1000 * 374 / 500 =
            // 748. Multiplying first keeps integer division from losing precision.
            int height = width * 374 / 500;

            String gallery = poi.getMultimedia().getFirst("gallery");
            // A missing gallery image hides the image view; otherwise its height is set before the
            // photo is loaded into it.
            if (!UIL.exists(gallery)) {
                image.setVisibility(View.GONE);
            } else {
                image.setVisibility(View.VISIBLE);
                image.getLayoutParams().height = height;
                UIL.displayPhoto(gallery, image);
            }

            return convertView;
        }
    }
}

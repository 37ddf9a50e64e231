/*
 * Shows the discount points supplied by the host activity as rows with a name and an icon, ordered
 * by distance from the user. The host must implement DiscountsDataSource and be a
 * MySightFlatTabActivity. onCreateView builds the adapter, and onStart registers for location
 * updates only after that, so onLocationChanged finds the adapter already in place. Each accepted
 * fix recomputes every point's distance and re-sorts the list, nearest first. Row icons are loaded
 * on demand through a small LRU cache keyed by icon link, and a tap opens DiscountActivity for
 * that point.
 */
package pt.beware.mysight.info;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;
import com.google.android.gms.maps.LocationSource;

import java.util.Comparator;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.mysight.MySightFlatTabActivity;
import pt.beware.mysight.MySightFragment;
import pt.beware.mysight.R;

public class DiscountsListFragment extends MySightFragment implements LocationSource.OnLocationChangedListener {

    private static final String TAG = CodeUtils.getTag(DiscountsListFragment.class);
    public static Enum TYPE_FACE_NAME;

    private Location location;
    private ArrayAdapter<Point> adapter;

    @Override
    public void onLocationChanged(Location location) {
        // A fix is accepted when none is stored yet, when it lies 10 m or more from the stored
        // one, or when it is over 60 s newer. For example, with the stored fix at time 0, a new
        // fix 3 m away at 61000 ms passes on age alone.
        if (this.location == null || this.location.distanceTo(location) >= 10 || this.location.getTime() + 60000 < location.getTime()) {
            this.location = location;

            // Distances are stored on the Point objects themselves, so the comparator below reads
            // getLastDistance rather than computing anything.
            for (int i = 0; i < adapter.getCount(); i++) {
                adapter.getItem(i).setDistanceTo(location);
            }

            // ArrayAdapter.sort reorders its items and by default notifies the list, so the rows
            // redraw nearest first.
            adapter.sort(new Comparator<Point>() {
                @Override
                public int compare(Point point, Point point2) {
                    return point.getLastDistance().compareTo(point2.getLastDistance());
                }
            });
        }
    }

    public void useLocation() {
        MySightLocationManager.getManager().addListener(this);
    }

    public void stopLocating() {
        MySightLocationManager.getManager().removeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        useLocation();
        MySightLocationManager.getManager().start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed only here, not in onStop, so the fragment keeps handling any
        // fixes the manager delivers while it is stopped but not yet destroyed.
        stopLocating();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ListView lv = (ListView)inflater.inflate(R.layout.list_layout, null);

        // The host activity must implement DiscountsDataSource; any other host throws
        // ClassCastException here.
        List<Point> points = ((DiscountsDataSource)getActivity()).getDiscountPoints();

        adapter = new DiscountsAdapter(getActivity(), points);

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                startActivity(DiscountActivity.makeIntent(getActivity(), (Point)adapterView.getAdapter().getItem(position), ((DiscountsDataSource)getActivity()).displaySiblings()));
            }
        });

        // The selector applies only from API 11: the pressed state uses the activity's chrome
        // color, and every other state is transparent.
        if (Build.VERSION.SDK_INT >= 11) {
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(((MySightFlatTabActivity)getActivity()).getChromeColor()));
            drawable.addState(StateSet.WILD_CARD, getActivity().getResources().getDrawable(R.color.Transparent));
            lv.setSelector(drawable);
        }

        // Sorts once with the last known fix, so the list is ordered before the first new update
        // arrives.
        Location last_location = MySightLocationManager.getManager().getLastLocation();
        if (last_location != null) {
            onLocationChanged(last_location);
        }
        return lv;
    }

    private class DiscountsAdapter extends ArrayAdapter<Point> {

        private final LayoutInflater layoutInflater;
        /**
         * Holds up to 30 bitmaps, since LruCache counts entries unless sizeOf is overridden.
         */
        Cache cache = new Cache(30);

        public DiscountsAdapter(Context context, List<Point> points) {
            super(context, R.layout.discount_item, points);
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            View v = convertView;
            // Rows are recycled, so every field is set again below, including clearing the icon
            // when there is no link, which keeps a reused row from showing a stale icon.
            if (v == null) {
                v = layoutInflater.inflate(R.layout.discount_item, parent, false);
            }

            Point point = getItem(pos);

            TextView nome = (TextView)v.findViewById(R.id.name);
            nome.setText(point.getName());
            nome.setTextColor(getContext().getResources().getColor(R.color.abc_primary_text_material_light));
            nome.setTypeface(TypeFaceManager.getTypeFace(TYPE_FACE_NAME));

            String icon_link = point.icon_link;

            if (icon_link == null) {
                Log.i(TAG, "No icon? " + point.toString());
                ((ImageView)v.findViewById(R.id.imageView)).setImageBitmap(null);
            } else {
                ((ImageView)v.findViewById(R.id.imageView)).setImageBitmap(cache.get(icon_link));
            }

            return v;
        }
    }

    class Cache extends LruCache<String, Bitmap> {

        public Cache(int size) {
            super(size);
        }

        /**
         * Called by get on a miss and the loaded 50 by 50 icon is stored; if it returns null,
         * nothing is cached and get returns null.
         */
        @Override
        protected Bitmap create(String key) {
            return UIL.getIconDP(key, 50, 50);
        }
    }

    public interface DiscountsDataSource {
        List<Point> getDiscountPoints();

        boolean displaySiblings();
    }
}

/*
 * Lists the points of sale of the hosting TourSalesActivity, one row per point with name,
 * description and link. Tapping a row whose link starts with "http" opens that link with the
 * system's ACTION_VIEW handler. The fragment must be hosted by TourSalesActivity, because
 * onCreateView casts its activity to that class.
 */
package pt.beware.mysight.info;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;

import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.mysight.MySightFragment;
import pt.beware.mysight.R;

public class TourSalesFragment extends MySightFragment {

    private static final String TAG = CodeUtils.getTag(TourSalesFragment.class);

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The inflated root is itself the ListView and is returned directly as the fragment's
        // view.
        ListView pointsList = (ListView) inflater.inflate(R.layout.list_layout, container, false);
        // The adapter wraps the activity's shared static list directly rather than a copy.
        pointsList.setAdapter(new POSAdapter(getActivity(), ((TourSalesActivity) getActivity()).getPoints()));

        return pointsList;
    }

    private class POSAdapter extends ArrayAdapter<Point> {

        private final LayoutInflater layoutInflater;

        public POSAdapter(Context context, List<Point> objects) {
            super(context, R.layout.tour_sales_item, objects);
            layoutInflater = LayoutInflater.from(context);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so no reused row can
            // keep a click listener that belongs to another point.
            View v = layoutInflater.inflate(R.layout.tour_sales_item, parent, false);

            final Point item = getItem(position);

            ((TextView) v.findViewById(R.id.name)).setText(item.getName());
            ((TextView) v.findViewById(R.id.desc)).setText(item.getDescription());
            final String link = item.getLink();
            ((TextView) v.findViewById(R.id.url)).setText(link);
            if (link != null && link.length() > 0 && link.startsWith("http")) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(link));
                        startActivity(i);
                    }
                });
            }

            return v;
        }
    }
}

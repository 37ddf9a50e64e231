/*
 * Lists timetables grouped by route. Each route schedule becomes a ScheduleRoute built new in
 * getView. That view inflates a route header and gives it a name and colour, taken from the
 * matching RouteCore route or from a fallback. It then fills one item per schedule: the first
 * schedule uses the item already in the inflated layout, and later ones inflate another item. Each
 * schedule's season code picks its icon through SeasonType, and the icon, schedule text and season
 * text take the route colour.
 */
package pt.beware.mysight.info;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;

import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.services.Schedule;
import pt.beware.mysight.utils.Helper;

public class SchedulesActivity extends MySightActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_schedules);

        ListView l = (ListView) findViewById(android.R.id.list);

        // Uses the same list that InfoActivity checks for emptiness before it opens this screen.
        SchedulesAdapter adapter = new SchedulesAdapter(this, Schedule.getSchedules());
        l.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Helper.setScreenName(this, this, "Schedules");
    }

    private class SchedulesAdapter extends ArrayAdapter<Schedule.RouteSchedules> {


        public SchedulesAdapter(Context context, List<Schedule.RouteSchedules> schedules) {
            super(context, 0, schedules);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Schedule.RouteSchedules rs = getItem(position);

            // convertView is ignored, so every call, including while scrolling, builds and
            // inflates a new row.
            return new ScheduleRoute(getContext(), rs);
        }

    }

    class ScheduleRoute extends LinearLayout {

        public ScheduleRoute(Context context, Schedule.RouteSchedules rs) {
            super(context);

            // Attaching to this makes the header and the first schedule item children of this
            // view. setWithRoute writes into the last child, so the layout has to end with an item
            // group.
            getLayoutInflater().inflate(R.layout.info_schedules_route, this, true);

            setPadding(20, 20, 20, 20);
            setOrientation(LinearLayout.VERTICAL);

            // A new view has no layout params yet, so the first branch normally runs; it sets
            // AbsListView params so the row fills the list width.
            if (getLayoutParams() == null) setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            else {
                getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            setWithRoute(rs);
        }

        private void setWithRoute(Schedule.RouteSchedules rs) {
            // When no route matches the original id, the name comes from localizing routeNameCode
            // and the colour falls back to DarkerGray.
            Route route = RouteCore.getRouteByOriginalId(rs.routeId);
            String routeName = route != null ? route.getName() : Localization.t(rs.routeNameCode);
            int color = route != null ? route.getColor() : getResources().getColor(R.color.DarkerGray);

            TextView routeNameView = (TextView) findViewById(R.id.routeName);
            routeNameView.setText(routeName);
            // The header background is recoloured only if it is a GradientDrawable (the cast fails
            // otherwise) and the colour is not -1.
            if (color != -1) {
                GradientDrawable background = (GradientDrawable) routeNameView.getBackground();
                if (background != null) background.setColor(color);
            }

            // For 3 schedules, the first fills the item already inflated with the route layout,
            // and the next two each inflate info_schedules_item. That makes 2 extra inflates.
            boolean first = true;

            for (Schedule s : rs.schedules) {
                if (!first) {
                    getLayoutInflater().inflate(R.layout.info_schedules_item, this, true);
                } else first = false;

                // set values in last child
                ViewGroup scheduleItem = (ViewGroup) getChildAt(getChildCount()-1);

                // Matches each direct child by id and ignores unknown ids, so the item layout must
                // give these ids to direct children of the item group.
                for (int i = 0; i < scheduleItem.getChildCount(); i++) {
                    View child = scheduleItem.getChildAt(i);
                    switch (child.getId()) {
                        case R.id.icon:
                            ImageView iv = (ImageView) child;
                            // valueOf is case-sensitive and throws IllegalArgumentException for
                            // any season code other than "summer" or "winter".
                            int resId = SeasonType.valueOf(s.getSeasonCode()).getBitmap();
                            // The same season icon drawable is tinted per route, so each route's
                            // icon matches its colour.
                            Bitmap image = ImageUtils.createRecoloredBitmap(getContext(), resId, color);
                            iv.setImageBitmap(image);
                            break;
                        case R.id.schedule:
                            TextView sTV = (TextView) child;
                            sTV.setText(s.getSchedule());
                            sTV.setTextColor(color);
                            break;
                        case R.id.frequency:
                            TextView fTV = (TextView) child;
                            fTV.setText(s.getFrequency());
                            break;
                        case R.id.season:
                            TextView siTV = (TextView) child;
                            siTV.setText(s.getSeasonName());
                            siTV.setTextColor(color);
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Constant names must match the season codes exactly, because the codes are turned into
     * constants with valueOf.
     */
    enum SeasonType {
        summer,
        winter;

        public int getBitmap() {
            switch (this) {
                case summer:  return R.drawable.verao_laranja;
                case winter:  return R.drawable.inverno_laranja;
            }
            // Returned only for a constant with no case; both current constants have one.
            return 0;
        }
    }

}

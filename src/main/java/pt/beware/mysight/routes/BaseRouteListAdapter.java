/*
 * Shared base for adapters that list Routes in the routes_item row layout. It holds the inflater,
 * an optional activity and an optional handler. Subclasses build the rows and call
 * setupClickListener on each one to forward taps to the handler.
 */
package pt.beware.mysight.routes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.renleren.common.utils.CodeUtils;

import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;

/**
 * Adapter to display a list with a list of Routes. <br>
 * Provides the basic common structure, but nothing else.
 */
public abstract class BaseRouteListAdapter extends ArrayAdapter<Route> {

    private static final String TAG = CodeUtils.getTag(BaseRouteListAdapter.class);
    protected final LayoutInflater layoutInflater;
    /**
     * Stays null when the Context constructor is used, so subclasses that need it must be built
     * with the first constructor.
     */
    protected MySightActivity activity;
    /**
     * May be null, and then rows get no click listener.
     */
    protected RouteListHandler handler;

    public BaseRouteListAdapter(MySightActivity activity, List<Route> objects, RouteListHandler handler) {
        super(activity, R.layout.routes_item, objects);
        this.layoutInflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.handler = handler;
    }

    public BaseRouteListAdapter(Context context, List<Route> objects, RouteListHandler handler) {
        super(context, R.layout.routes_item, objects);
        this.layoutInflater = LayoutInflater.from(context);
        this.handler = handler;
    }

    /**
     * Sets a (single) OnClickListener on a view that calls onRouteClicked (handler)
     */
    protected void setupClickListener(final View view, final Route item) {
        // Setting a listener replaces any earlier one on the view, so a reused row forwards taps
        // for its new item only.
        if (handler != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.onRouteClicked(item);
                }
            });
        }
    }

    /**
     * Package-private, so only classes in this package can receive route taps.
     */
    interface RouteListHandler {

        public void onRouteClicked(Route route);
    }
}

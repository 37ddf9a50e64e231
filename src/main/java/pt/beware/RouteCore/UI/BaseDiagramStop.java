/*
 * Abstract LinearLayout base for one stop in a vertical route diagram. Every constructor ends by
 * calling the abstract setup. That means a subclass's setup runs before the subclass's own field
 * initializers. Each stop keeps its route point and a link to the previous stop. The route and the
 * regular-route list are static and shared by all stops. openPointDetailsAction turns a view click
 * into a call to the listener with the shared route and this stop's point.
 */
package pt.beware.RouteCore.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.RoutePoint;

/**
 * A stop on a vertical diagram.
 */
public abstract class BaseDiagramStop extends LinearLayout {

    protected BaseDiagramStop previousDiagramStop;
    protected RoutePoint routePoint;
    
    /**
     * Static, so setting it through setRoute changes the route every stop reports.
     */
    protected static Route route;
    protected static ArrayList<Route> regularRoutes;

    /**
     * Called when a route point is tapped.
     */
    interface OnRoutePointClickListener {
        void onClick(Route route, RoutePoint point);
    }

    /**
     * Must be set before openPointDetailsAction fires, or its onClick throws a
     * NullPointerException.
     */
    private OnRoutePointClickListener clickListener;

    /**
     * Overloads View.setOnClickListener with a different parameter type; it does not replace it.
     */
    public void setOnClickListener(OnRoutePointClickListener clickListener) {
        this.clickListener = clickListener;
    }

    protected View.OnClickListener openPointDetailsAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clickListener.onClick(route, routePoint);
        }
    };

    /**
     * setup runs inside this(context), before previousDiagramStop is assigned, so setup sees it as
     * null.
     */
    public BaseDiagramStop(Context context, BaseDiagramStop previousDiagramStop) {
        this(context);
        this.previousDiagramStop = previousDiagramStop;
    }


    public BaseDiagramStop(Context context) {
        super(context);
        setup();
    }

    protected BaseDiagramStop(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    protected BaseDiagramStop(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }
    
    protected abstract void setup();

    public abstract void setupWithRoutePoint(Route route, RoutePoint routePoint);

    public abstract void setBottomLineSelected(boolean selected);

    public void exit() {
    }

    protected abstract void clearCaches();
    
    /**
     * regularRoutes is fetched only on the first call and kept for all later calls and every
     * instance.
     */
    protected static void setRoute(Route route) {
        if (route != BaseDiagramStop.route) {
            BaseDiagramStop.route = route;
        }
        if (regularRoutes == null) regularRoutes = RouteCoreHelper.getRegularRoutes();
    }
}

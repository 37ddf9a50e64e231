package pt.beware.mysight.app;

import android.content.Intent;
import android.view.View;

import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.Utils;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.routes.RouteListActivity;

/**
 * Home's base: the route to resume, the route list it opens for a result, and the pre-check that
 * every Home button runs before it opens its screen.
 */
public abstract class BaseHome extends MySightActivity {

    public static final int RESUME_ROUTE = 20;
    public static final int FINISH_ROUTE = 21;
    private static final int ROUTE_LIST_REQUEST = 22;

    /** Set when the language changes, so Home is rebuilt with the new labels. */
    public static boolean recreate;

    /** The local id of the route left running, or -1. */
    protected int routeToResume = -1;

    protected View.OnClickListener openRouteList = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(BaseHome.this, RouteListActivity.class);
            intent.putExtra(RouteListActivity.ROUTE_TO_RESUME, routeToResume);
            startActivityForResult(intent, ROUTE_LIST_REQUEST);
        }
    };

    protected abstract void setupButtons();

    @Override
    protected void onResume() {
        super.onResume();
        if (recreate) {
            recreate = false;
            recreate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != ROUTE_LIST_REQUEST) return;
        if (resultCode == RESUME_ROUTE && data != null) routeToResume = data.getIntExtra("route", -1);
        else if (resultCode == FINISH_ROUTE) routeToResume = -1;
    }

    /**
     * Runs its target once there is content, syncing first when there are no routes; with
     * needsInternet, only when there is internet (else the "no internet" error shows).
     */
    public static class OpenNewWithPreCheck implements View.OnClickListener {

        private final View.OnClickListener target;
        private final boolean needsInternet;

        public OpenNewWithPreCheck(View.OnClickListener target) {
            this(target, false);
        }

        public OpenNewWithPreCheck(View.OnClickListener target, boolean needsInternet) {
            this.target = target;
            this.needsInternet = needsInternet;
        }

        @Override
        public void onClick(final View v) {
            if (needsInternet && !Utils.checkForInternet()) return;
            if (RouteCore.getCore().getRoutes().isEmpty()) {
                RouteCoreHelper.syncWithLoading(new Runnable() {
                    @Override
                    public void run() {
                        target.onClick(v);
                    }
                });
            } else {
                target.onClick(v);
            }
        }
    }
}

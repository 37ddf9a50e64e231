/*
 * Draws one stop of a route diagram as an inflated row: a numbered ball, connector lines above and
 * below it, a photo, small icons for other routes and discounts, and an auto-sized name. setup()
 * inflates the layout and looks up the child views. setupWithRoutePoint() then fills those views
 * from a RoutePoint and its Route. setSelected() later toggles the selected state on the ball, the
 * number, the top line and the previous stop's bottom line. Icon bitmaps and the number-ball
 * drawables live in static fields shared by every instance, so the route colour seen when the
 * shared number drawable is first built stays in use until clearCaches() drops it.
 */
package pt.beware.mysight.routes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;
import com.renleren.common.widgets.AutoResizeTextView;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseDiagramStop;
import pt.beware.mysight.R;

/**
 * A stop of the route diagram. It has both the data of the RoutePoint and the
 * means to draw it.
 */
public class DiagramStop extends BaseDiagramStop {

    private static final String TAG = CodeUtils.getTag(DiagramStop.class);

    /**
     * Read in setupWithRoutePoint() and passed to TypeFaceManager for the name view; nothing in
     * this class assigns it, so it must be set from outside.
     */
    public static Enum NAME_TYPEFACE;

    /**
     * Pixel sizes are computed once, when the class loads, from the dp constants below. At a
     * density of 2.0, heightPX is 160 and ballWidthPX is 52.
     */
    public final static int heightPX = ImageUtils.dp2px(DiagramStop.heightDP);
    public final static int leftMarginPX = ImageUtils.dp2px(DiagramStop.leftMarginDP);
    public final static int ballWidthPX = ImageUtils.dp2px(DiagramStop.ballWidthDP);

    /**
     * These dp values are compile-time constants, so they already hold their values when the pixel
     * fields above them are initialised during class loading.
     */
    public static final int heightDP = 80;
    public static final int leftMarginDP = 10;
    public static final int ballWidthDP = 26;
    /**
     * Size of the route and discount icons, e.g. 16 dp becomes 32 px at density 2.0.
     */
    public static final int tinyIconSizeDp = 16;

    /**
     * Per-instance gray used for the unselected state of the ball and the lines.
     */
    private final int defaultColor = getResources().getColor(R.color.darker_gray);

    /**
     * Static cache of tiny circle bitmaps keyed by route id. The discount icon is stored in the
     * same map under ROUTE_ICON_DISCOUNT_ID. No entry is ever removed here.
     */
    private static SparseArray<Bitmap> routeIcons = new SparseArray<>();
    private static final int ROUTE_ICON_DISCOUNT_ID = -1;
    /**
     * Shared template with a selected state in the route colour and a default gray state;
     * getPointNumberDrawable() hands out copies of it rather than the template itself.
     */
    private static StateListDrawable pointNumberDrawable;

    /**
     * Circle drawn with the default color, shown when the stop isn't selected
     */
    private static BitmapDrawable defaultPointNumberDrawable;

    /**
     * Looked up in setupWithRoutePoint(), not in setup(), so setSelected() and isSelected() need
     * setupWithRoutePoint() to have run first.
     */
    private View ballonColorView;

    private ViewGroup connectionsView;
    private ImageView imageView;

    private TextView pointNumberView;
    private AutoResizeTextView pointNameView;

    private View lineTopView;
    private View lineBottomView;

    public DiagramStop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiagramStop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DiagramStop(Context context) {
        super(context);
    }

    public DiagramStop(Context context, BaseDiagramStop diagramStop) {
        super(context, diagramStop);
    }

    @Override
    protected void setup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the layout's children directly to this view.
        inflater.inflate(R.layout.route_stop_item, this);

        pointNumberView = ((TextView) findViewById(R.id.point_number));
        lineTopView = findViewById(R.id.lineTop);
        lineBottomView = findViewById(R.id.lineBottom);
        pointNameView = (AutoResizeTextView) findViewById(R.id.point_name_auto);
        connectionsView = (ViewGroup) findViewById(R.id.connections);
        imageView = (ImageView) findViewById(R.id.image);
    }


    @Override
    public void setupWithRoutePoint(Route route, RoutePoint rp) {

        setRoute(route);
        this.routePoint = rp;

        // The label uses getStopNumber(true), while the first-stop test below calls
        // getStopNumber() with no argument. Concatenating with "" makes it a CharSequence, so
        // setText(int) is not called, which would read the number as a string resource id.
        pointNumberView.setText("" + routePoint.getStopNumber(true));
        // View.setBackground only exists from API 16, so older devices use the deprecated setter.
        if (Build.VERSION.SDK_INT < 16) {
            //noinspection deprecation
            pointNumberView.setBackgroundDrawable(getPointNumberDrawable());
        } else {
            pointNumberView.setBackground(getPointNumberDrawable());
        }

        // The connector is hidden above stop 0 and below the last stop so the line doesn't run
        // past the ends. INVISIBLE keeps their space in the layout.
        if (routePoint.getStopNumber() == 0) {
            lineTopView.setVisibility(View.INVISIBLE);
        }

        if (routePoint.isLast()) {
            lineBottomView.setVisibility(View.INVISIBLE);
        }

        // Both lines get the gray and the route colour; setSelected() later flips their selected
        // state.
        ResourceUtils.setDualColorBackground(lineTopView, defaultColor, route.getColor());
        ResourceUtils.setDualColorBackground(lineBottomView, defaultColor, route.getColor());

        // Uses the first "gallery" item of the stop, requested at 63 by 75 dp. A null result falls
        // back to the placeholder.
        Bitmap image = UIL.loadSyncDP(routePoint.getMultimedia().getFirst("gallery"), 63, 75);
        if (image != null) {
            imageView.setImageBitmap(image);
        } else {
            imageView.setImageResource(R.drawable.photo_placeholder);
        }

        Route[] routesForPoint = RouteCore.getCore().getRoutesForPoint(routePoint);
        // Clears earlier icons so that binding the same view again doesn't stack duplicate icons.
        connectionsView.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(ImageUtils.dp2px(5), 0, 0, 0);
        // Skips null entries and the route being drawn, e.g. a point on routes A, B and C, shown
        // in B, gets one cached circle each for A and C. The same layout params object is shared
        // by every icon.
        for (Route r : routesForPoint) {
            if (r == null || r.equals(route)) continue;
            ImageView imageView = new ImageView(connectionsView.getContext());
            imageView.setImageBitmap(tinyRouteIcon(r));
            connectionsView.addView(imageView, lp);
        }
        if (!routePoint.getClosestPoisOfType(Point.PointType.discount).isEmpty()) {
            ImageView imageView = new ImageView(connectionsView.getContext());
            imageView.setImageBitmap(tinyDiscountIcon());
            // Index 0 puts the discount icon ahead of the route icons.
            connectionsView.addView(imageView, 0, lp);
        }

        // Point name
        pointNameView.setMinTextSize(pointNameView.getTextSize() * .85f);
        pointNameView.setText(routePoint.getName());
        // Ellipsizing at the end covers names that don't fit even at the 85% minimum size set
        // above, e.g. a 20 px name may shrink only to 17 px.
        pointNameView.setEllipsize(TextUtils.TruncateAt.END);
        TypeFaceManager.setTypeFace(NAME_TYPEFACE, pointNameView);

        ballonColorView = findViewById(R.id.ballonColor);

        setOnClickListener(openPointDetailsAction);

    }

    /**
     * The previous stop's bottom line is toggled together with this stop's top line, so the whole
     * segment joining the two changes at once. This stop's own bottom line is left for the next
     * stop's call.
     */
    @Override
    public void setSelected(boolean isSelected) {
        ballonColorView.setSelected(isSelected);
        pointNumberView.setSelected(isSelected);
        lineTopView.setSelected(isSelected);
        // previousDiagramStop is null for the first stop, which has no segment above it.
        if (previousDiagramStop != null) previousDiagramStop.setBottomLineSelected(isSelected);
    }

    @Override
    public boolean isSelected() {
        // The ball view's state stands for the whole stop.
        return ballonColorView.isSelected();
    }

    @Override
    public void setBottomLineSelected(boolean isSelected) {
        lineBottomView.setSelected(isSelected);
    }

    /**
     * Builds the circle only once per route id, so a route keeps the colour it had when its icon
     * was first made.
     */
    private static Bitmap tinyRouteIcon(Route route) {
        int sizePx = ImageUtils.dp2px(tinyIconSizeDp);
        Bitmap bitmap = routeIcons.get(route.getId());
        if (bitmap == null) {
            bitmap = ImageUtils.getCircleBitmap(sizePx, route.getColor());
            routeIcons.put(route.getId(), bitmap);
        }
        return bitmap;
    }

    private static Bitmap tinyDiscountIcon() {
        Bitmap bitmap = routeIcons.get(ROUTE_ICON_DISCOUNT_ID);
        if (bitmap == null) {
            bitmap = BaseIconMaker.createDiscountIcon(ImageUtils.dp2px(tinyIconSizeDp));
            routeIcons.put(ROUTE_ICON_DISCOUNT_ID, bitmap);
        }
        return bitmap;
    }

    /**
     * Only the shared number template is dropped; the next getPointNumberDrawable() call rebuilds
     * it with the current route's colour. The gray ball and the route icons stay cached.
     */
    @Override
    protected void clearCaches() {
        pointNumberDrawable = null;
    }

    /**
     * Returns a new drawable from the shared constant state. Each view then keeps its own selected
     * state, so selecting one stop doesn't light the ball of every stop.
     */
    Drawable getPointNumberDrawable() {
        if (pointNumberDrawable == null) {
            pointNumberDrawable = new StateListDrawable();
            // The selected entry must come before WILD_CARD, because StateListDrawable uses the
            // first entry that matches and the wildcard matches every state.
            pointNumberDrawable.addState(new int[]{android.R.attr.state_selected}, getPointNumberBitmapDrawable(route.getColor()));
            pointNumberDrawable.addState(StateSet.WILD_CARD, getPointNumberBitmapDrawable());
        }
        return pointNumberDrawable.getConstantState().newDrawable();
    }

    private Drawable getPointNumberBitmapDrawable() {
        if (defaultPointNumberDrawable == null)
            defaultPointNumberDrawable = getPointNumberBitmapDrawable(defaultColor);
        return defaultPointNumberDrawable;
    }

    public BitmapDrawable getPointNumberBitmapDrawable(int color) {
        // Passes ballWidthDP as the size, e.g. 26 dp gives getCircleBitmap 52 px at density 2.0.
        return getPointNumberBitmapDrawable(color, getResources(), DiagramStop.ballWidthDP);
    }

    public static BitmapDrawable getPointNumberBitmapDrawable(int color, Resources resources, int ballRadiusDp) {
        // Builds a new bitmap on every call; callers cache the result where needed.
        return new BitmapDrawable(resources, ImageUtils.getCircleBitmap(ImageUtils.dp2px(ballRadiusDp), color));
    }
}

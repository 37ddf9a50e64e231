/*
 * A vertical view for one pricing plan. It shows a header with the plan name (inflated from
 * price_type), one coloured entry per route, a "prices" caption, and then one entry per ticket
 * with its price in the circle. init builds the header and caption once. setup can run again on a
 * reused instance because it first removes everything after the header.
 */
package pt.beware.mysight.info;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renleren.common.CFApp;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TypeFaceManager;

import pt.beware.RouteCore.Route;
import pt.beware.common.Localization;
import pt.beware.mysight.R;
import pt.beware.mysight.services.Pricing;

public class InfoPricesItem extends LinearLayout {
    private TextView type;
    /**
     * Resolved when the class loads, using the application context, so CFApp must have a context
     * before this class is first used. It is the circle colour for every ticket entry.
     */
    public static int COLOR = CFApp.getContext().getResources().getColor(R.color.DarkerGray);
    private TextView pricesSectionText;
    /**
     * Must be set before any instance is constructed, because init applies it to the header and
     * caption only once.
     */
    public static Enum TYPEFACE;

    public InfoPricesItem(Context context) {
        super(context);
        init();
    }

    public InfoPricesItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InfoPricesItem(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setPadding(20, 20, 20, 0);
        setFocusable(false);

        layoutInflater = LayoutInflater.from(getContext());

        // With attachToRoot true, the header becomes child 0, which is the one child setup keeps.
        View container = layoutInflater.inflate(R.layout.price_type, this, true);
        type = (TextView) container.findViewById(R.id.type);

        // Built once and re-added on every setup. This works because removeViews in setup detaches
        // it first, so addView does not find it already attached to a parent.
        pricesSectionText = new TextView(getContext());
        pricesSectionText.setText(Localization.t("prices"));
        ResourceUtils.setTextSize(pricesSectionText, R.dimen.s18);
        pricesSectionText.setPadding(0, 10, 0, 10);
        TypeFaceManager.setTypeFace(TYPEFACE, type, pricesSectionText);
    }

    public void setup(Pricing pricing) {
        // Keeps only child 0. For example, with 6 children it removes 5 views starting at index 1.
        if (getChildCount() > 1) removeViews(1, getChildCount() - 1);

        type.setText(pricing.getName());
        for (Route r : pricing.getRoutes()) {
            CircleTextDescription c = new CircleTextDescription(getContext());
            c.color(r.getColor()).text(r.getName()).divider(false);
            addView(c);
        }
        addView(pricesSectionText);
        for (Pricing.Ticket ticket : pricing.tickets) {
            CircleTextDescription c = new CircleTextDescription(getContext());
            c.circle(ticket.getPrice()).color(COLOR).text(ticket.getName()).description(ticket.getDescription());
            addView(c);
        }
    }

    private LayoutInflater layoutInflater;

    /**
     * Always reports disabled, whatever setEnabled was given.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

}

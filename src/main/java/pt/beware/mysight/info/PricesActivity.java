/*
 * Shows the pricing plans as a vertical stack of InfoPricesItem views. onCreate uses the cached
 * prices if there are any; otherwise it starts a fetch whose continuation passes the result to
 * gotPrices or the failure to error. The adapter is used only as a view factory: fillList asks it
 * for each view and appends it to the LinearLayout. An empty result, or an error, produces a
 * single "No data" text.
 */
package pt.beware.mysight.info;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.services.Pricing;

public class PricesActivity extends MySightActivity implements Pricing.PricesHandler {

    private ListView listView;
    private LinearLayout layoutView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_prices);

        // The android.R.id.list view in info_prices is treated as a LinearLayout here, not a
        // ListView.
        layoutView = (LinearLayout) findViewById(android.R.id.list);

        ArrayList<Pricing> prices = Pricing.getCachedPrices();
        if (prices == null) {
            // continueWith is given no executor, so the callback may run on the thread that
            // finished the fetch; that is why gotPrices posts its work to the UI thread.
            Pricing.fetchPricesTask().continueWith(new Continuation<Collection<Pricing>, Void>() {
                @Override
                public Void then(Task<Collection<Pricing>> task) throws Exception {
                    if (task.getError() != null) error(task.getError());
                    else gotPrices(task.getResult());
                    return null;
                }
            });
        } else {
            fillList(prices);
        }
    }

    @Override
    public void gotPrices(final Collection<Pricing> pricing) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Copies the collection into a List because the adapter needs indexed access.
                fillList(new ArrayList<>(pricing));
            }
        });
    }

    private void fillList(List<Pricing> pricings) {
        PricesAdapter adapter = new PricesAdapter(this, pricings);
        // Passes a null convertView every time, so each plan gets a new InfoPricesItem. Each call
        // appends views and never clears earlier ones.
        for (int i = 0; i < adapter.getCount(); i++) layoutView.addView(adapter.getView(i, null,null));
    }

    @Override
    public void error(Exception e) {
        // A failed fetch is shown exactly like an empty result: one "No data" row.
        fillList(new ArrayList<Pricing>());
    }

    private class PricesAdapter extends ArrayAdapter<Pricing> {

        public PricesAdapter(Context context, List<Pricing> routes) {
            super(context, 0, routes);
            getLayoutInflater();
        }

        @Override
        public int getCount() {
            // Never reports 0, so an empty list still yields one placeholder view. For example, 0
            // plans gives 1 and 3 plans gives 3.
            return Math.max(super.getCount(),1);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Checks the real size through super, because the overridden getCount never returns 0.
            if (super.getCount() == 0) {
                TextView t = new TextView(getContext());
                t.setText("No data");
                return t;
            }

            InfoPricesItem pricesItem;
            // A supplied convertView must be an InfoPricesItem; setup then rebuilds its content.
            if (convertView == null) pricesItem = new InfoPricesItem(getContext());
            else pricesItem = (InfoPricesItem) convertView;

            Pricing pricing = getItem(position);
            pricesItem.setup(pricing);
            return pricesItem;
        }

    }

}

/*
 * A reusable click listener that starts one fixed activity class, building the intent from the
 * clicked view's own context.
 */
package com.renleren.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/** Click listener that opens an activity. */
public class OpenNewActivity implements View.OnClickListener {

    private final Class<? extends Activity> activityClass;

    public OpenNewActivity(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    @Override
    public void onClick(View v) {
        // The listener holds only the class, and any context comes from the view at click time.
        Context ctx = v.getContext();
        ctx.startActivity(new Intent(ctx, activityClass));
    }
}

/*
 * Shows a title-less, non-cancelable dialog whose content switches between a spinner, a pie
 * progress, a success mark and an error mark, each with an optional message. changeDialog is the
 * one place that sets which indicator is visible. It also cancels any pending auto-dismiss, so a
 * dialog reused after a success or error stays open. showAndDismiss shows the dialog and posts a
 * delayed dismiss on the main thread, with an optional callback after it.
 */
package com.renleren.common.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import pt.beware.mysight.R;

/**
 * A small modal dialog showing a spinner or a pie progress with a text, which can turn into a
 * success or error message that dismisses itself.
 */
public class LoadingDialog extends Dialog {

    public enum DialogType {LOADING, PIE_LOADING, SUCCESS, ERROR}

    /**
     * Delay, in milliseconds, before a success or error dialog closes itself.
     */
    private static final long AUTO_DISMISS_MS = 2000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView text;
    private final PieView pie;
    private final View cancel;
    /**
     * The dismiss currently posted to the handler, or null; kept so changeDialog can cancel it.
     */
    private Runnable pendingDismiss;

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cf_loading_dialog);
        setCancelable(false);
        text = (TextView) findViewById(R.id.cf_loading_text);
        pie = (PieView) findViewById(R.id.cf_loading_pie);
        cancel = findViewById(R.id.cf_loading_cancel);
        // Starts as a spinner with no text.
        changeDialog(null, DialogType.LOADING);
    }

    /** Creates and shows a spinner dialog; the caller dismisses it. */
    @SuppressWarnings("MethodNameSameAsClassName")
    public static LoadingDialog LoadingDialog(Context context, String text) {
        LoadingDialog dialog = new LoadingDialog(context);
        // changeDialog returns this, so the call chains into show.
        dialog.changeDialog(text, DialogType.LOADING).show();
        return dialog;
    }

    /** Creates and shows an error dialog that dismisses itself. */
    public static LoadingDialog ErrorDialog(Activity activity, String text) {
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.showAndDismissError(text);
        return dialog;
    }

    public LoadingDialog changeDialog(String text, DialogType type) {
        // Cancels a success or error auto-dismiss that is still waiting, so switching back to
        // loading keeps the dialog up.
        if (pendingDismiss != null) handler.removeCallbacks(pendingDismiss);
        pendingDismiss = null;
        setText(text);
        findViewById(R.id.cf_loading_spinner).setVisibility(type == DialogType.LOADING ? View.VISIBLE : View.GONE);
        pie.setVisibility(type == DialogType.PIE_LOADING ? View.VISIBLE : View.GONE);
        findViewById(R.id.cf_loading_success).setVisibility(type == DialogType.SUCCESS ? View.VISIBLE : View.GONE);
        findViewById(R.id.cf_loading_error).setVisibility(type == DialogType.ERROR ? View.VISIBLE : View.GONE);
        return this;
    }

    public void setText(String value) {
        text.setText(value);
        // A null message hides the text view instead of showing it empty.
        text.setVisibility(value == null ? View.GONE : View.VISIBLE);
    }

    /** Sets the pie's filled fraction, 0 to 1. */
    public void updatePie(float fraction) {
        pie.setFraction(fraction);
    }

    /** Shows a cancel button that dismisses the dialog and then calls the listener; null hides it. */
    public void onCancelButton(final DialogInterface.OnDismissListener listener) {
        cancel.setVisibility(listener == null ? View.GONE : View.VISIBLE);
        // The listener is called directly after dismiss rather than set as the dialog's dismiss
        // listener, so other ways of dismissing do not call it.
        cancel.setOnClickListener(listener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onDismiss(LoadingDialog.this);
            }
        });
    }

    public void showAndDismissError(String text) {
        showAndDismissError(text, null);
    }

    public void showAndDismissError(String text, Runnable afterDismiss) {
        showAndDismiss(text, DialogType.ERROR, afterDismiss);
    }

    public void showAndDismissSuccess(String text, Runnable afterDismiss) {
        showAndDismiss(text, DialogType.SUCCESS, afterDismiss);
    }

    private void showAndDismiss(String text, DialogType type, final Runnable afterDismiss) {
        changeDialog(text, type);
        // Hides the cancel button, since the dialog closes itself.
        onCancelButton(null);
        show();
        pendingDismiss = new Runnable() {
            @Override
            public void run() {
                // Cleared first so a later changeDialog does not try to remove a callback that has
                // already run.
                pendingDismiss = null;
                dismiss();
                if (afterDismiss != null) afterDismiss.run();
            }
        };
        handler.postDelayed(pendingDismiss, AUTO_DISMISS_MS);
    }

    /** A circle filled clockwise from the top by a fraction. */
    public static class PieView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private float fraction;

        public PieView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        void setFraction(float fraction) {
            // Clamped to 0..1; 1.5 draws a full circle and -0.2 an empty one.
            this.fraction = Math.max(0f, Math.min(1f, fraction));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The oval fills the area inside the padding, and is painted grey first as the empty
            // track.
            oval.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            paint.setColor(Color.LTGRAY);
            canvas.drawOval(oval, paint);
            paint.setColor(getResources().getColor(R.color.cf_accent));
            // -90 degrees is twelve o'clock and the sweep runs clockwise; for example, 0.25 fills
            // the top-right quarter.
            canvas.drawArc(oval, -90, 360 * fraction, true, paint);
        }
    }
}

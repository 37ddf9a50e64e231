/*
 * Puts a route action behind a PIN prompt. createRoutePinDialog runs the action at once when the
 * route's PIN is already valid today, or else builds this dialog, which shows itself from the
 * constructor. Submitting reads the input and validates it asynchronously. The result is handled
 * on the UI thread: success dismisses the dialog and runs the action, while a failure or error
 * shows a message and keeps the dialog open.
 */
package pt.beware.mysight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.TaskUtils;

import pt.beware.common.Localization;
import pt.beware.mysight.routes.RouteListActivity;
import pt.beware.mysight.services.PinValidation;

public class PinValidationDialog {

    private final Activity mActivity;
    private final PinValidation mPinValidation;
    private final Runnable mPositiveAction;
    private Dialog mDialog;
    private TextView mErrorView;
    private EditText mInput;

    /**
     * The callback runs synchronously on the caller's thread when no prompt is needed.
     */
    public static void createRoutePinDialog(Activity activity, int routeId, Runnable callback) {
        PinValidation pinValidation = new PinValidation(routeId);
        if (pinValidation.isValidToday() == PinValidation.State.VALID) {
            callback.run();
        } else {
            new PinValidationDialog(activity, pinValidation, callback);
        }
    }

    /**
     * clickListener is a field initializer, so it is already set when createUI2 attaches it here.
     */
    public PinValidationDialog(Activity activity, PinValidation pinValidation, Runnable positiveAction) {
        this.mActivity = activity;
        this.mPinValidation = pinValidation;
        this.mPositiveAction = positiveAction;

        createUI2();
    }

    /**
     * Builder-based variant that the constructor does not call; it leaves mErrorView unset, so its
     * errors appear as toasts.
     */
    public void createUI() {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.mysightAlert));
        mInput = new EditText(mActivity);
        mInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mInput.setMaxLines(1);
        CodeUtils.setOnEditTextEnter(mInput, clickListener);
        AlertDialog alertDialog = builder.setTitle(Localization.t("pin_popup_title")).setMessage(Localization.t("pin_popup_message")).setView(mInput)
             .setPositiveButton(Localization.t("pin_popup_ok"), null)
             .setNegativeButton(Localization.t("pin_popup_cancel"), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialogInterface, int i) {
                     // ignore it.
                 }
             }).show();
        // Replaces the positive button's handler after show(), so a tap no longer closes the
        // dialog on its own and a wrong PIN can be retried.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(clickListener);
        mDialog = alertDialog;
    }

    public void createUI2() {
        mDialog = new Dialog(mActivity, R.style.Theme_Dialog_Translucent2);
        // The layout must provide the error and code views; a missing code view makes the later
        // listener calls throw.
        mDialog.setContentView(R.layout.route_pin_popup);
        ((TextView) mDialog.findViewById(R.id.ticket_popup_t1)).setText(Localization.t("pin_popup_message"));
        mErrorView = (TextView) mDialog.findViewById(R.id.error);
        mInput = (EditText) mDialog.findViewById(R.id.code);
        CodeUtils.setOnEditTextEnter(mInput, clickListener);
        mInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            // Any edit removes the previous error so stale messages don't linger.
            @Override public void afterTextChanged(Editable editable) {
                clearError();
            }
        });
        mDialog.show();
    }

    public void clearError() {
        if (mErrorView != null)  mErrorView.setText("");
    }

    public void showError(String s) {
        if (mErrorView == null) CodeUtils.ltoast(s);
        else mErrorView.setText(s);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String pin = mInput.getText().toString();
            clearError();
            // The first continuation runs on the UI thread because it touches views. The second
            // logs anything thrown inside the first.
            mPinValidation.validatePin(pin).continueWith(new Continuation<Boolean, Void>() {
                @Override public Void then(Task<Boolean> task) throws Exception {
                    // A failed or faulted validation shows the generic error. Only a true result
                    // runs the action, and false shows the invalid-PIN message.
                    if (TaskUtils.hasErrors(RouteListActivity.TAG, "Error validating pin", task)) showError(Localization.t("error_hi"));
                    else if (task.getResult()) {
                        mDialog.dismiss();
                        mPositiveAction.run();
                    } else showError(Localization.t("pin_popup_invalid"));
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR).continueWith(TaskUtils.LogErrorContinuation);

        }
    };
}

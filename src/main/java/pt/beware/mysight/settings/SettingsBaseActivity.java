/*
 * Base for the settings screen. onCreate inflates the layout, calls the subclass's findViews to
 * fill the protected view fields, and then wires every non-null button either to a sub-screen or
 * to a confirmation dialog. getFlagResource records the current language code each time the flag
 * is drawn. onResume compares that recorded code with the live one, and on a change it relaunches
 * this screen with CHECKROUTES set. The new instance then warns if no routes exist for the new
 * language. The class also builds a ticket-number dialog that downloads audio once the ticket is
 * valid.
 */
package pt.beware.mysight.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.OpenNewActivity;

import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.app.BaseHome;
import pt.beware.mysight.app.TicketManager;
import pt.beware.mysight.utils.Helper;

public abstract class SettingsBaseActivity extends MySightActivity {

	/**
	 * Filled by findViews. Any field left null is skipped when onCreate attaches listeners.
	 */
	protected View facebook_bt;
	protected View language_bt;
	protected View audios_bt;
	protected View gps_bt;
	protected View auto_stop_time_bt;
	protected View clear_history_bt;

	protected ImageView lang_icon;
	/**
	 * Language code captured by the most recent getFlagResource call. It is null until the first
	 * onResume, so the first resume never relaunches the screen.
	 */
	private String code;

	/**
	 * Intent extra key. When true, the new instance runs checkRoutesForLang shortly after it is
	 * created.
	 */
	public static final String CHECKROUTES = "CHECKROUTES";
	public static Enum TYPEFACE;
	public static Enum TYPEFACE_NORMAL;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
		
        // Has to run after setContentView and before the wiring below, which reads the fields
        // findViews assigns.
        findViews();

        TextView appVersionTextView = (TextView) findViewById(R.id.app_version);
        if (appVersionTextView != null) {
        	appVersionTextView.setText("MySight v1.0.16-27");
        	
        }

        if (language_bt != null) language_bt.setOnClickListener(new OpenNewActivity(LanguageActivity.class));
        if (audios_bt != null) {
        	audios_bt.setOnClickListener(download_audios_action);
        	audios_bt.setVisibility(View.VISIBLE);
        }
    	if (gps_bt != null) gps_bt.setOnClickListener(new OpenNewActivity(GPSActivity.class));
        if (auto_stop_time_bt != null) auto_stop_time_bt.setOnClickListener(new OpenNewActivity(AutoStopTimeActivity.class));
        if (clear_history_bt != null) clear_history_bt.setOnClickListener(clear_history_action);
        if (facebook_bt != null) facebook_bt.setOnClickListener(facebook_action);

        // Defaults to false. In the code shown, only the relaunch in onResume sets it to true.
        checkRoutes = getIntent().getBooleanExtra(SettingsBaseActivity.CHECKROUTES, false);
		if (checkRoutes) {
			// Posting the check 100 ms later moves it out of onCreate and onto this thread's
			// message queue.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					checkRoutesForLang();
				}
			}, 100);
			// The posted Runnable never reads this flag, so clearing it here has no effect on the
			// pending check.
			checkRoutes = false;
		}


	}

	protected abstract void findViews();


	@Override
	public void onResume() {
		super.onResume();

		// The language changed meanwhile: restart this screen and check the routes for the new language
		if (code != null && !(Localization.getLanguageCode().equals(code))) {
			BaseHome.recreate = true;
			Intent i = getIntent();
			i.putExtra(CHECKROUTES, true);
			startActivity(i);
			finish();
		}

		// Also runs in the relaunch case. It records the new code, so a further resume of this
		// instance does not trigger a second relaunch.
		setFlag();

		Helper.setScreenName(this, this, "Settings");

	}

	/**
	 * Besides returning the flag, it stores the current code in the code field that onResume
	 * compares against. The exact regional checks come before their prefix checks, otherwise
	 * "es-mx" would match startsWith("es"). Example: "pt-BR" matches equalsIgnoreCase and gives
	 * pt_br, while "pt-PT" falls through to the "pt" prefix. The prefix checks are case-sensitive,
	 * and an unmatched code gives 0.
	 */
	protected int getFlagResource() {
		code = Localization.getLanguageCode();
		return
				code.startsWith("ca") ? R.drawable.settings_bandeira_ca
						: code.equalsIgnoreCase("es-mx") ? R.drawable.settings_bandeira_es_mx
						: code.startsWith("es") ? R.drawable.settings_bandeira_es
						: code.equalsIgnoreCase("en-us") ? R.drawable.settings_bandeira_en_us
						: code.startsWith("en") ? R.drawable.settings_bandeira_en
						: code.startsWith("fr") ? R.drawable.settings_bandeira_fr
						: code.startsWith("de") ? R.drawable.settings_bandeira_de
						: code.startsWith("it") ? R.drawable.settings_bandeira_it
						: code.equalsIgnoreCase("pt-br") ? R.drawable.settings_bandeira_pt_br
						: code.startsWith("pt") ? R.drawable.settings_bandeira_pt
						: code.startsWith("zh") ? R.drawable.settings_bandeira_zh
						: 0;
	}

	protected void setFlag() {
		// Requires findViews to have set lang_icon.
		lang_icon.setImageResource(getFlagResource());
	}

	private View.OnClickListener download_audios_action = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both buttons share one listener, and it acts only on the positive button.
			new AlertDialog.Builder(SettingsBaseActivity.this)
					.setMessage(Localization.t("do_you_want_download_audios"))
					.setPositiveButton(Localization.t("yes"), confirm_dialog_listener)
					.setNegativeButton(Localization.t("no"), confirm_dialog_listener).show();
		}
	};

	private View.OnClickListener clear_history_action = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Same two-button pattern as the download dialog, but answered by
			// clear_dialog_listener.
			new AlertDialog.Builder(SettingsBaseActivity.this)
					.setMessage(Localization.t("do_you_want_clear"))
					.setPositiveButton(Localization.t("yes"), clear_dialog_listener)
					.setNegativeButton(Localization.t("no"), clear_dialog_listener).show();

		}
	};

	private View.OnClickListener facebook_action = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	private DialogInterface.OnClickListener confirm_dialog_listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which tells the buttons apart. Only BUTTON_POSITIVE starts the audio download.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				RouteCoreHelper.downloadAudiosWithLoading(SettingsBaseActivity.this);
			}
		}
	};

	private DialogInterface.OnClickListener clear_dialog_listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	private boolean checkRoutes;


	/**
	 * An empty route list and an exception from the lookup both lead to the same warning dialog.
	 */
	private void checkRoutesForLang() {
		try {


			if (RouteCore.getValidRoutesForLanguage().isEmpty()) {
				new AlertDialog.Builder(this).setTitle(Localization.t("warning")).setMessage(Localization.t("there_are_no_routes_for_language")).setNeutralButton(Localization.t("ok"), null).show();
			}
		} catch (Exception e) {
			new AlertDialog.Builder(this).setTitle(Localization.t("warning")).setMessage(Localization.t("there_are_no_routes_for_language")).setNeutralButton(Localization.t("ok"), null).show();
		}
	}


	/**
	 * Opens the dialog in its normal state, without the error message.
	 */
	public AlertDialog createInsertTicketNumberDialog(final Context context) {
		return createInsertTicketNumberDialog(context, false);
	}

	/**
	 * Each invalid entry builds and shows a new dialog with error set to true, which adds the
	 * error message. Every retry therefore gets a fresh EditText, and the earlier input is not
	 * kept.
	 */
	public AlertDialog createInsertTicketNumberDialog(final Context context, final boolean error) {
		final EditText editText = new EditText(context);
		DialogInterface.OnClickListener doneListener = new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				if (TicketManager.isTicketValid(editText.getText().toString())) {
					RouteCoreHelper.downloadAudiosWithLoading(SettingsBaseActivity.this);
					hideKeyboard();
				} else {
					SettingsBaseActivity.this.createInsertTicketNumberDialog(context, true).show();
				}
			}
		};
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyboard();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (error) builder.setMessage(Localization.t("ticket_error missing key"));
		final AlertDialog alertDialog = builder.setTitle(Localization.t("insert_ticket missing key"))
				.setPositiveButton(Localization.t("done"), doneListener)
				.setNegativeButton(Localization.t("cancel"), cancelListener).setView(editText).create();

		// This listener dismisses the dialog itself and then repeats the same validation as the
		// done button.
		CodeUtils.setupNumericEditText(editText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				if (TicketManager.isTicketValid(editText.getText().toString())) {
					RouteCoreHelper.downloadAudiosWithLoading(SettingsBaseActivity.this);
					hideKeyboard();
				} else {
					SettingsBaseActivity.this.createInsertTicketNumberDialog(context, true).show();
				}
			}
		});
		// Focus and a forced soft keyboard are requested before the caller shows the dialog. The
		// done and cancel paths call hideKeyboard afterwards.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		return alertDialog;
	}
}

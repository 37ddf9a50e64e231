/*
 * Runs the app's home screen. onCreate loads the layout and runs the one-time audio download
 * check. It starts a background update check, then finds and wires the buttons, translates labels,
 * and centres each label under its button once layout is done. onResume swaps the start button
 * between an animated and a static image depending on routeToResume. Audio downloads need a valid
 * ticket number, which can be entered in two places. One is the in-layout overlay built by
 * displayAudioPopup; the other is the static dialog from createInsertTicketNumberDialog. A valid
 * number calls RouteCoreHelper.downloadAudios, and an invalid one shows an error or a new dialog.
 */
package pt.beware.mysight.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.OpenNewActivity;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.widgets.LoadingDialog;

import java.util.EnumSet;

import pt.beware.RouteCore.Multimedia;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.Utils;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.TypeFaces;
import pt.beware.mysight.UserPreferences;
import pt.beware.mysight.findbus.FindBusActivity;
import pt.beware.mysight.gallery.GalleryListActivity;
import pt.beware.mysight.info.InfoActivity;
import pt.beware.mysight.settings.SettingsActivity;
import pt.beware.mysight.utils.Helper;

public class Home extends BaseHome {

    public static final String TAG = CodeUtils.getTag(Home.class);

    /**
     * Static, so the audio prompt check runs at most once per process, however often Home is
     * recreated.
     */
    private static boolean hasCheckedAudio = false;

    /**
     * Shared typefaces: BOLD is applied to the button labels in setupButtons, and MEDIUM to the
     * overlay's buttons and texts in displayAudioPopup.
     */
    public static TypeFaces BOLD_TYPEFACE;
    public static TypeFaces MEDIUM_TYPEFACE;

    private ImageButton startBtn, galleryBtn, infoBtn, findBusBtn, buyBtn, settingsBtn;
    private TextView startTv, galleryTv, infoTv, findBusTv, settingsTv, buyTv;
    View.OnClickListener openFindABus = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Utils.checkForInternet())
                new Home.OpenNewWithPreCheck(new OpenNewActivity(FindBusActivity.class));
            else {
                // Without internet, the error goes on the latest activity's loading dialog. If
                // there is none yet, the same check is posted to run on an activity later, and if
                // a dialog is still missing then, nothing is shown.
                LoadingDialog dialogOnLatestActivity = CFActivity.getDialogOnLatestActivity();
                if (dialogOnLatestActivity != null)
                    dialogOnLatestActivity.showAndDismissError(Localization.tf("no_internet",
                            "You are not connected to the Internet."), null);
                else
                    CFActivity.post(new CFActivity.RunnableOnActivity() {
                        @Override
                        public void run(CFActivity cfActivity) {
                            LoadingDialog dialogOnLatestActivity = CFActivity.getDialogOnLatestActivity();
                            if (dialogOnLatestActivity != null)
                                dialogOnLatestActivity.showAndDismissError(Localization.tf("no_internet",
                                        "You are not connected to the Internet."), null);
                        }
                    });
            }
        }
    };

    private Context context;
    private ViewGroup audioPopupView;
    View.OnClickListener downloadAudios = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Relies on the overlay's child order: child 0 is the download question and child 1 is
            // the ticket entry form.
            audioPopupView.getChildAt(0).setVisibility(View.GONE);

            // Without a valid ticket, the ticket form is shown and the keyboard is forced open on
            // the number field. With one, the download starts at once.
            if (!TicketManager.hasValidTicket()) {
                audioPopupView.getChildAt(1).setVisibility(View.VISIBLE);
                ticketNumberET.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else {
                RouteCoreHelper.downloadAudios();
            }
        }
    };
    /**
     * Hides the whole overlay; no download starts and nothing is recorded.
     */
    View.OnClickListener dismissAudioPopup = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            audioPopupView.setVisibility(View.GONE);
        }
    };
    private View errorView;
    /**
     * errorView, ticketNumberET and audioPopupView are only assigned in displayAudioPopup, so the
     * overlay listeners above depend on it having run first.
     */
    EditText ticketNumberET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_screen_bus);
        context = this;

        // setupButtons must run before translate and positionLabels, because both use the views it
        // looks up.
        checkAudio();
        RouteCoreHelper.checkForUpdatesInBackground();

        setupButtons();
        translate();
        positionLabels();
    }

    /**
     * Screen width in pixels, cached by positionLabels and used to keep labels from running off
     * the right edge.
     */
    private int widthPixels;
    private void positionLabels() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
       widthPixels = displayMetrics.widthPixels;

        // The settings label is not repositioned; only the five main button labels are centred.
        positionLabel(startTv, startBtn);
        positionLabel(galleryTv, galleryBtn);
        positionLabel(infoTv, infoBtn);
        positionLabel(findBusTv, findBusBtn);
        positionLabel(buyTv, buyBtn);
    }

    private void positionLabel(final View label, final View btnView) {
        // Runs after a global layout pass, so the button's left edge and the widths of the label
        // and button are known.
        CodeUtils.runOnGlobalLayout(label, new CodeUtils.RunnableWithView() {
            @Override
            public void run(View label) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) label.getLayoutParams();
                // Example: a button at left 100 with width 80 has its centre at 140, so a label
                // 120 wide gets a candidate margin of 80. On a 1080-pixel screen, min(80, 960)
                // keeps 80. If the button centre were at 1040, the candidate 980 would be clamped
                // to 960 so the label ends at the screen edge. The left side is not clamped.
                int btnCenter = btnView.getLeft() + btnView.getWidth() / 2;
                int leftCandidate = btnCenter - label.getWidth() / 2;
                params.leftMargin = Math.min(leftCandidate, widthPixels - label.getWidth());

                label.setLayoutParams(params);
            }
        });
    }

    private void translate() {
        tt(startTv, galleryTv, infoTv, settingsTv, findBusTv, buyTv);
        tt(R.id.audio_popup_t1, R.id.audio_popup_t2, R.id.ticket_popup_t1, R.id.ticket_popup_t2);
        // Sets a localized content description for the icon-only settings button.
        settingsBtn.setContentDescription(Localization.t("settings_hi"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any value other than -1 switches the start button to the animated icon; -1 restores the
        // static one.
        if (routeToResume != -1) {
            startBtn.setImageDrawable(null);
            startBtn.setImageDrawable(context.getResources().getDrawable(R.anim.start_icon_anim));

            final AnimationDrawable anim = (AnimationDrawable) startBtn.getDrawable();
            // Starting the animation is posted so it runs after the view is attached, because
            // AnimationDrawable.start during resume may have no effect.
            startBtn.post(new Runnable() {
                @Override
                public void run() {
                    if (anim != null)
                        anim.start();
                }
            });
        } else {
            // Clears any background left over and restores the plain start icon.
            ResourceUtils.setBackground(startBtn, null);
            startBtn.setImageResource(R.drawable.start_bt);
        }

        Helper.setScreenName(this, this, "Home Screen");
    }

    private void checkAudio() {
        if (hasCheckedAudio) return;
        hasCheckedAudio = true;

        Multimedia.Type type = Multimedia.Type.AUDIO;
        // Nothing happens when RouteCore has no audio items left to download.
        if (RouteCore.getCore().getStuffToDownload(EnumSet.of(type)).isEmpty()) return;

        boolean dirty = false;
        // Every valid route without downloaded media is marked "no" and saved. Any such change
        // counts as a reason to ask again, even if the user has already answered.
        for (Route route : RouteCore.getCore().getValidRoutes()) {
            if (!route.isMediaDownloaded()) {
                route.setMediaDownloaded("no");
                route.update();
                dirty = true;
            }
        }

        // The prompt cannot be cancelled, so the user must answer. Either answer logs an
        // audioDownload event, but only "yes" starts the download with a loading indicator. This
        // dialog does not set the asked-for-audio flag itself.
        if (dirty || !UserPreferences.hasAskedForAudioDownload()) {
            new AlertDialog.Builder(this)
                    .setMessage(Localization.tf("do_you_want_download_audios"))
                    .setCancelable(false)
                    .setPositiveButton(Localization.tf("yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("audioDownload", true);
                            Helper.logEvent(context, "audioDownload", bundle);

                            RouteCoreHelper.downloadAudiosWithLoading(Home.this);
                        }
                    })
                    .setNegativeButton(Localization.tf("no"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("audioDownload", false);
                            Helper.logEvent(context, "audioDownload", bundle);
                        }
                    })
                    .show();
        }
    }

    /**
     * Shows the in-layout audio overlay, wires its yes and no buttons, and prepares the numeric
     * ticket field that validates the number entered.
     */
    private void displayAudioPopup() {
        audioPopupView = (ViewGroup) findViewById(R.id.audio_overlay);
        Button yes = (Button) findViewById(R.id.yes);
        Button no = (Button) findViewById(R.id.no);
        yes.setOnClickListener(downloadAudios);
        no.setOnClickListener(dismissAudioPopup);
        TypeFaceManager.setTypeFace(Home.MEDIUM_TYPEFACE, yes, no);
        TypeFaceManager.setTypeFace(Home.MEDIUM_TYPEFACE, audioPopupView, R.id.audio_popup_t1, R.id.audio_popup_t2);

        // Records that the user has been asked, which checkAudio reads through
        // hasAskedForAudioDownload.
        UserPreferences.setAskedForAudioDownload(true);
        audioPopupView.setVisibility(View.VISIBLE);

        errorView = findViewById(R.id.error);
        ticketNumberET = ((EditText) findViewById(R.id.code));
        // The listener receives the EditText itself as v, so the ticket text is read from it.
        CodeUtils.setupNumericEditText(ticketNumberET, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean ticketValid = TicketManager.isTicketValid(((EditText) v).getText().toString());
                // A valid ticket starts the download, closes the overlay, moves focus to the start
                // button and hides the keyboard. An invalid one shows the error view and leaves
                // the overlay open for another try.
                if (ticketValid) {
                    RouteCoreHelper.downloadAudios();
                    audioPopupView.setVisibility(View.GONE);
                    startBtn.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(audioPopupView.getWindowToken(), 0);
                } else {
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void setupButtons() {
        startBtn = ((ImageButton) findViewById(R.id.start_img));
        galleryBtn = ((ImageButton) findViewById(R.id.gallery_img));
        infoBtn = ((ImageButton) findViewById(R.id.info_img));
        findBusBtn = ((ImageButton) findViewById(R.id.find_bus_img));
        settingsBtn = ((ImageButton) findViewById(R.id.settings_img));

        startTv = ((TextView) findViewById(R.id.start_tv));
        galleryTv = ((TextView) findViewById(R.id.gallery_tv));
        infoTv = ((TextView) findViewById(R.id.info_tv));
        findBusTv = ((TextView) findViewById(R.id.find_bus_tv));

        // Each button and its label share one listener, so tapping either opens the same screen.
        OpenNewWithPreCheck openFirstBus = new OpenNewWithPreCheck(openRouteList);
        startBtn.setOnClickListener(openFirstBus);
        startTv.setOnClickListener(openFirstBus);

        OpenNewWithPreCheck openGallery = new OpenNewWithPreCheck(new OpenNewActivity(GalleryListActivity.class));
        galleryBtn.setOnClickListener(openGallery);
        galleryTv.setOnClickListener(openGallery);

        OpenNewWithPreCheck openInfo = new OpenNewWithPreCheck(new OpenNewActivity(InfoActivity.class));
        infoBtn.setOnClickListener(openInfo);
        infoTv.setOnClickListener(openInfo);

        OpenNewWithPreCheck openFAB = new OpenNewWithPreCheck(new OpenNewActivity(FindBusActivity.class), true);
        findBusBtn.setOnClickListener(openFAB);
        findBusTv.setOnClickListener(openFAB);

        // Settings opens without the pre-check wrapper. settingsTv is not looked up in this
        // method, so the guard skips it when it is null.
        OpenNewActivity openSettings = new OpenNewActivity(SettingsActivity.class);
        settingsBtn.setOnClickListener(openSettings);
        if (settingsTv != null) settingsTv.setOnClickListener(openSettings);

        buyBtn = (ImageButton) findViewById(R.id.buy_img);
        buyTv = ((TextView) findViewById(R.id.buy_tv));
        TypeFaceManager
                .setTypeFace(BOLD_TYPEFACE, startTv, galleryTv, infoTv, settingsTv, findBusTv, buyTv);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.openBuyWebview(Home.this, 0);
            }
        });
    }

    /**
     * Static, so any MySightActivity can prompt for a ticket without going through Home.
     */
    public static void showInsertTicketNumberDialog(final MySightActivity activity) {
        createInsertTicketNumberDialog(activity, false).show();
    }

    /**
     * Builds a dialog around a plain EditText. Tapping done checks the ticket and either starts
     * the download or builds and shows a fresh dialog with showError set, so each wrong entry
     * opens a new prompt. Cancel just closes it.
     */
    public static AlertDialog createInsertTicketNumberDialog(final MySightActivity activity, boolean showError) {
        final EditText editText = new EditText(activity);
        DialogInterface.OnClickListener oCL = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (TicketManager.isTicketValid(editText.getText().toString())) {
                    RouteCoreHelper.downloadAudios();
                } else {
                    createInsertTicketNumberDialog(activity, true).show();
                }
            }
        };

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        if (showError)
            alertBuilder.setMessage(Localization.t("ticket_error missing key"));
        AlertDialog ad =
                alertBuilder.setTitle(Localization.t("insert_ticket missing key"))
                        .setPositiveButton(Localization.t("done"), oCL).setNegativeButton(Localization.t("cancel"), null)
                        .setView(editText).create();

        return ad;
    }
}

/*
 * Runs the camera-based point-hunting game screen. It stacks the camera preview, a marker overlay
 * and a HUD with a credits count, a fire control, an exit control, points and prizes counters and
 * a radar, then drives play through EventBus messages. Coordinates trigger a places fetch, and the
 * fetched points become markers. A status request then fills the counters and starts a 15-second
 * polling loop, which also detects a newer game version and pulls an update. A successful shot
 * removes its marker, spends a credit and may open a prize claim flow that collects name, phone
 * and email. Handlers receive events only between onResume and onPause, and onDestroy cancels
 * polling and shuts its executor down.
 */
package pt.beware.bewaregameengine.lib.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import pt.beware.bewaregameengine.lib.R;
import pt.beware.bewaregameengine.lib.camera.CameraSurface;
import pt.beware.bewaregameengine.lib.data.ARData;
import pt.beware.bewaregameengine.lib.game.CoordinatesMessage;
import pt.beware.bewaregameengine.lib.game.Game;
import pt.beware.bewaregameengine.lib.game.GameDatabase;
import pt.beware.bewaregameengine.lib.game.GameManager;
import pt.beware.bewaregameengine.lib.game.GamePlacesFetchMessage;
import pt.beware.bewaregameengine.lib.game.GamePoint;
import pt.beware.bewaregameengine.lib.game.GameStatus;
import pt.beware.bewaregameengine.lib.game.GameStatusForInfoListMessage;
import pt.beware.bewaregameengine.lib.game.GameStatusMessage;
import pt.beware.bewaregameengine.lib.game.GameUpdateMessage;
import pt.beware.bewaregameengine.lib.game.GameUtils;
import pt.beware.bewaregameengine.lib.game.ImagesManager;
import pt.beware.bewaregameengine.lib.game.PointRegistrationMessage;
import pt.beware.bewaregameengine.lib.game.Prize;
import pt.beware.bewaregameengine.lib.game.PrizeClaimedMessage;
import pt.beware.bewaregameengine.lib.game.PrizeResult;
import pt.beware.bewaregameengine.lib.game.SharedPreferencesManager;
import pt.beware.bewaregameengine.lib.game.Translations;
import pt.beware.bewaregameengine.lib.objects.IconMarker;
import pt.beware.bewaregameengine.lib.objects.Marker;
import pt.beware.bewaregameengine.lib.objects.RadarView;
import pt.beware.bewaregameengine.lib.objects.TargetView;
import pt.beware.bewaregameengine.lib.objects.VerticalSeekBar;

/**
 * Most view fields are built in onCreateView, and the event handlers and timer dereference them
 * without checks. They therefore assume the view has been created before the first message
 * arrives.
 */
public class AugmentedReality extends SensorsActivity implements View.OnTouchListener {

	private static final String TAG = "GAME";
	/**
	 * Keeps at most two decimals and drops trailing zeros, so 3.0 prints as "3", 1.5 as "1.5" and
	 * 2.25 as "2.25".
	 */
	private static final DecimalFormat FORMAT = new DecimalFormat("#.##");
	private static final CharSequence START_TEXT = "0 m";
	private static final int END_TEXT_COLOR = Color.WHITE;
	/**
	 * Alpha 125 of 255 makes this grey a little more than half transparent.
	 */
	private static final int ZOOMBAR_BACKGROUND_COLOR = Color.argb(125, 55, 55, 55);

	/**
	 * Written once by the global layout listener in onCreateView. Both stay 0 until the camera
	 * surface has been laid out.
	 */
	public static int CANVAS_WIDTH, CANVAS_HEIGHT;
	/**
	 * Rebuilt by setMaxZoom each time the radius changes, and shown in endLabel when that label
	 * exists.
	 */
	private static String END_TEXT = FORMAT.format(AugmentedReality.MAX_ZOOM) + " km";
	/**
	 * The marker captured when firing, held until PointRegistrationMessage removes it from ARData
	 * and sets this back to null.
	 */
	private Marker the_shot_marker = null;
	/**
	 * Cleared by the first successful GameStatusMessage, which then starts the polling timer. Set
	 * again when a game update stops the timer.
	 */
	private boolean gettingFirstStatus = true;
	/**
	 * True from the moment a point registration is sent until its PointRegistrationMessage
	 * arrives. While true, a tap does nothing and enableFireBt refuses to enable.
	 */
	private boolean waitingForResponse;
	/**
	 * Kept by updateTargetLocation. enableFireBt only enables firing while this is true.
	 */
	private boolean target_on_sight;
	/**
	 * Name of the marker last written to center_top_area, so the label is only rewritten when the
	 * marker under the sight changes.
	 */
	private String lastItem = null;
	/**
	 * Static bitmaps shared by every instance. radar_icon is decoded and scaled in onCreateView
	 * and assigned to each marker built in the places handler.
	 */
	private static Bitmap icon;
	private static Bitmap radar_icon;

	/**
	 * Static view references, so they outlive a single view hierarchy. setMaxZoom checks camScreen
	 * and endLabel for null before using them.
	 */
	protected static CameraSurface camScreen = null;
	protected static VerticalSeekBar myZoomBar = null;
	protected static TextView endLabel = null;
	protected static LinearLayout zoomLayout = null;
	protected static AugmentedView augmentedView = null;

	/**
	 * Radius in kilometres used for both ARData and the radar. The places handler replaces it with
	 * 1.5 times the distance reported for the fetch.
	 */
	public static float MAX_ZOOM = 100; // in KILOMETER
	/**
	 * Passed unchanged to ARData.setZoomProgress. Nothing in this class changes it from 100.
	 */
	private static int zoom_progress = 100; // seekbar setting
	public static boolean landscape = false;
	public static boolean useCollisionDetection = false;

	public static boolean showRadar = true;
	public static boolean showZoomBar = true;
	public static final boolean alternateLayout = false;

	private LinearLayout right_area, center_area, bottom_layout;
	private RelativeLayout top_layout, target_layout, message_layout;
	private TextView center_top_area, left_middle_area, points_text, prizes_text, message_tv;
	private RadarView glayout;
	private RelativeLayout rlayout;
	private ImageView fire_bt;
	/**
	 * Pixel sizes read from dimension resources in onCreateView, except bar_width, which is 3 dp
	 * converted to pixels.
	 */
	private int points_width, target_width, bottom_layout_height, bar_width,
	points_text_size, exit_text_size, small_text_size,
	small_labels_size, labels_text_size, bottom_small_label_size,
	credits_nr_label_size;
	/**
	 * Half the display width and height. updateTargetLocation positions the sight relative to this
	 * point.
	 */
	private int middleX, middleY;
	private Game game;
	/**
	 * The scheduler is created in onCreateView. future holds the one polling task started by
	 * startTimer and cancelled by stopTimer.
	 */
	private ScheduledExecutorService scheduler;
	private Future<?> future;
	/**
	 * Created by showPrizes. The list and progress bar are filled when the
	 * GameStatusForInfoListMessage reply arrives.
	 */
	private Dialog prizes_dialog;
	private ListView prizes_list;
	private ProgressBar prizes_progress;


	public static TargetView target;
	/**
	 * Mirrors whether fire_bt currently shows the enabled image and has its listener.
	 * updateTargetLocation reads it to call enable or disable only on a change.
	 */
	private boolean shot_enabled;

	/**
	 * Firing needs at least one credit. The marker under the sight is captured before the request
	 * so the response removes the marker that was actually shot. The button is disabled until a
	 * PointRegistrationMessage arrives, which prevents a second registration of the same point.
	 * The centre column keeps this listener, so a tap there while waiting does nothing.
	 */
	private View.OnClickListener shot_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(waitingForResponse) return;
			if(GameManager.getCredits() > 0) {
				// A static field read at the moment of the tap. If it is null, the tap does
				// nothing, and neither the waiting flag nor the button changes.
				the_shot_marker = AugmentedView.shot_marker;
				if(the_shot_marker != null) {
					waitingForResponse = true;
					GameUtils.print("BAM!!!!!!!!!!!!");
					disableFireBt();
					GameManager.registerPoint(the_shot_marker.getName());
				}		
			} else {
				// With zero credits, no marker check or request happens; the player is only
				// offered to leave the screen.
				showOutOfCreditsDialog();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds a FrameLayout with three layers in order: camera, marker overlay and HUD. A
		// FrameLayout draws later children over earlier ones, so the HUD sits on top.
		super.onCreateView(inflater, container, savedInstanceState);	

		final Resources r = getResources();

		int radar_icon_size = getResources().getDimensionPixelSize(R.dimen.radar_point_size);
		// The dot is decoded, then scaled to a radar_point_size square without filtering. The
		// scaled copy replaces the decoded one in the static field.
		radar_icon = BitmapFactory.decodeResource(getResources(), R.drawable.dot);
		radar_icon = Bitmap.createScaledBitmap(radar_icon, radar_icon_size, radar_icon_size, false);

		GameUtils.print("Density: "+getActivity().getResources().getDisplayMetrics().density);
		bottom_layout_height = getResources().getDimensionPixelSize(R.dimen.top_bottom_bars);
		points_width = getResources().getDimensionPixelSize(R.dimen.points_width);
		points_text_size = getResources().getDimensionPixelSize(R.dimen.points_text_size);
		small_labels_size = getResources().getDimensionPixelSize(R.dimen.small_labels_text_size);
		labels_text_size = getResources().getDimensionPixelSize(R.dimen.labels_text_size);
		exit_text_size = getResources().getDimensionPixelSize(R.dimen.exit_text_size);
		bottom_small_label_size = getResources().getDimensionPixelSize(R.dimen.small_text_area);
		credits_nr_label_size = getResources().getDimensionPixelSize(R.dimen.credits_text_size);
		small_text_size = getResources().getDimensionPixelSize(R.dimen.small_text_size);
		target_width = getResources().getDimensionPixelSize(R.dimen.target_width);
		// Converts 3 dp to pixels, so on a density of 2.0 the sight bar is 6 px wide.
		bar_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, r.getDisplayMetrics());

		FrameLayout frame = new FrameLayout(getActivity());

		// The first child, so everything added afterwards is drawn over the preview.
		camScreen = new CameraSurface(getActivity());	
		// Real sizes are only known after layout. The listener therefore captures the camera size
		// on the first layout pass and removes itself, so it runs once.
		camScreen.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {			
			@Override
			public void onGlobalLayout() {	
				CANVAS_HEIGHT = camScreen.getHeight();
				CANVAS_WIDTH = camScreen.getWidth();	
				camScreen.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				// Built here rather than in onCreateView because its vertical centring needs
				// CANVAS_HEIGHT. Added last to rlayout, it draws above the bars and the sight.
				createMessageLayout();
				changeMessage(Translations.t().getting_points);
			}
		});
		frame.addView(camScreen);


		// Taps on the overlay go to onTouch, which gives markers the first chance to handle them.
		augmentedView = new AugmentedView(this, getActivity());
		augmentedView.setOnTouchListener(this);
		ViewGroup.LayoutParams augLayout = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		frame.addView(augmentedView, augLayout);

		rlayout = new RelativeLayout(getActivity());
		LinearLayout.LayoutParams r_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rlayout.setLayoutParams(r_lp);

		//Create bottom layout
		createBottomLayout();

		//Add top layout (points, coins..)
		createTopLayout();

		// Reset before disableFireBt so a recreated view starts with no pending registration and
		// no marker in sight.
		waitingForResponse = false;
		target_on_sight = false;

		// fire_bt exists by now, so the button starts greyed out until a marker comes under the
		// sight.
		disableFireBt();

		//Get middle point coordinates of screen to position the target
		Display d = getActivity().getWindowManager().getDefaultDisplay(); 
		// For a 1080x1920 display this gives middleX 540 and middleY 960.
		middleY = d.getHeight()/2;
		middleX = d.getWidth()/2;

		GameUtils.print("MIDDLE: "+middleY);

		target_layout = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams t_lp = new RelativeLayout.LayoutParams(target_width, ViewGroup.LayoutParams.MATCH_PARENT);
		// The sight column starts at mid-screen and ends above the bottom bar. The ABOVE rule
		// needs bottom_layout's id, so createBottomLayout must have run first.
		t_lp.topMargin = middleY;
		t_lp.addRule(RelativeLayout.ABOVE, bottom_layout.getId()); 
		target_layout.setLayoutParams(t_lp);

		target = new TargetView(getActivity(), 3);
		//Some random number to use as id
		target.setId(123123);
		RelativeLayout.LayoutParams tar_lp = new RelativeLayout.LayoutParams(target_width,target_width);	
		tar_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);		
		target.setLayoutParams(tar_lp);
		target_layout.addView(target);

		// A thin green bar, bar_width wide, runs from under the sight down to the bottom of
		// target_layout.
		ImageView img_sight_bar = new ImageView(getActivity());
		img_sight_bar.setBackgroundColor(Color.GREEN);
		img_sight_bar.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams rl_lp = new RelativeLayout.LayoutParams(bar_width, ViewGroup.LayoutParams.MATCH_PARENT);
		rl_lp.addRule(RelativeLayout.BELOW, target.getId());
		rl_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		img_sight_bar.setLayoutParams(rl_lp);
		target_layout.addView(img_sight_bar);
		//Add target and sight bar layout
		rlayout.addView(target_layout);

		frame.addView(rlayout);

		// Pushes the initial MAX_ZOOM into ARData before any markers are added.
		updateDataOnZoom();

		PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

		// Has one worker thread, so the 15-second status polls run one after another.
		scheduler = Executors.newSingleThreadScheduledExecutor();

		return frame;
	}

	/**
	 * Builds the bottom bar as three equal columns split by 2-px white dividers: the credits
	 * count, the fire control and the exit control. It also sets bottom_layout's id, which
	 * target_layout's ABOVE rule in onCreateView depends on.
	 */
	private void createBottomLayout() {

		bottom_layout = new LinearLayout(getActivity());
		bottom_layout.setOrientation(LinearLayout.HORIZONTAL);
		bottom_layout.setId(1212212);
		// Black with alpha 0xbb (187 of 255), so the camera shows faintly through the bar.
		bottom_layout.setBackgroundColor(Color.parseColor("#bb000000"));
		RelativeLayout.LayoutParams bl_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottom_layout_height);
		bl_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);		
		bottom_layout.setLayoutParams(bl_lp);

		LinearLayout left_area = new LinearLayout(getActivity());
		left_area.setOrientation(LinearLayout.VERTICAL);
		// Width 0 with weight 1 makes the three columns share the bar's width equally.
		LinearLayout.LayoutParams la_lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);			
		la_lp.weight = 1;
		left_area.setLayoutParams(la_lp);		

		// An empty spacer of caption height. With the caption below, it keeps the number
		// vertically centred like the other columns.
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bottom_small_label_size));
		left_area.addView(ll);

		Typeface digital_tf = Typeface.createFromAsset(getActivity().getAssets(), "digital.TTF");

		left_middle_area = new TextView(getActivity());
		LinearLayout.LayoutParams mv_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		mv_lp.weight = 1;
		left_middle_area.setLayoutParams(mv_lp);
		// A placeholder until a status, coordinates or registration handler writes the credit
		// count.
		left_middle_area.setText("-");
		left_middle_area.setTypeface(digital_tf);
		left_middle_area.setTextColor(Color.GREEN);
		left_middle_area.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		left_middle_area.setTextSize(TypedValue.COMPLEX_UNIT_PX, credits_nr_label_size);
		left_area.addView(left_middle_area);

		TextView tv1 = new TextView(getActivity());
		LinearLayout.LayoutParams tv_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottom_small_label_size);
		tv1.setText(Translations.t().credits.toUpperCase());
		tv1.setTextColor(Color.WHITE);
		tv1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tv1.setLayoutParams(tv_lp);
		tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, small_labels_size);
		left_area.addView(tv1);

		bottom_layout.addView(left_area);

		LinearLayout div = new LinearLayout(getActivity());
		LinearLayout.LayoutParams dv_lp = new LinearLayout.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT);
		div.setBackgroundColor(Color.WHITE);
		div.setLayoutParams(dv_lp);
		bottom_layout.addView(div);

		center_area = new LinearLayout(getActivity());
		center_area.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams ca_lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		ca_lp.weight = 1;
		center_area.setLayoutParams(ca_lp);

		center_top_area = new TextView(getActivity());
		// Holds the name of the marker under the sight. updateTargetLocation fills it and clears
		// it.
		center_top_area.setText("");
		center_top_area.setTextColor(Color.WHITE);
		center_top_area.setTextSize(TypedValue.COMPLEX_UNIT_PX, small_text_size);
		center_top_area.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams cta_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottom_small_label_size);
		center_top_area.setLayoutParams(cta_lp);
		center_area.addView(center_top_area);

		fire_bt = new ImageView(getActivity());
		LinearLayout.LayoutParams ma_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);			
		ma_lp.weight = 1;
		fire_bt.setLayoutParams(ma_lp);
		fire_bt.setImageResource(R.drawable.fire_bt);
		fire_bt.setScaleType(ImageView.ScaleType.FIT_CENTER);
		center_area.addView(fire_bt);	

		TextView tv2 = new TextView(getActivity());
		LinearLayout.LayoutParams tv2_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottom_small_label_size);
		tv2.setText(Translations.t().play.toUpperCase());
		tv2.setTextColor(Color.WHITE);
		tv2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tv2.setLayoutParams(tv2_lp);
		tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, small_labels_size);
		center_area.addView(tv2);
		center_area.setOnClickListener(shot_listener);

		bottom_layout.addView(center_area);

		LinearLayout div2 = new LinearLayout(getActivity());
		LinearLayout.LayoutParams dv2_lp = new LinearLayout.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT);
		div2.setBackgroundColor(Color.WHITE);
		div2.setLayoutParams(dv2_lp);
		bottom_layout.addView(div2);

		right_area = new LinearLayout(getActivity());
		right_area.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams ra_lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);			
		ra_lp.weight = 1;
		right_area.setLayoutParams(ra_lp);

		// A tap anywhere in the exit column only asks for confirmation, and showConfirmExitDialog
		// finishes the activity on yes.
		right_area.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showConfirmExitDialog();
			}
		});

		LinearLayout ll_r = new LinearLayout(getActivity());
		ll_r.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bottom_small_label_size));
		right_area.addView(ll_r);

		TextView tv_cb = new TextView(getActivity());
		LinearLayout.LayoutParams tv_cb_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);			
		tv_cb_lp.weight = 1;
		tv_cb.setLayoutParams(tv_cb_lp);
		tv_cb.setText("X");
		tv_cb.setTypeface(null, Typeface.BOLD);
		tv_cb.setTextColor(Color.parseColor("#bb0000"));
		tv_cb.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);			tv_cb.setTextSize(TypedValue.COMPLEX_UNIT_PX, exit_text_size);
		// Zero padding and no font padding let the large X fill the weighted row.
		tv_cb.setPadding(0, 0, 0, 0); // Margins
		tv_cb.setIncludeFontPadding(false); //Remove extra padding
		right_area.addView(tv_cb);

		TextView tv3 = new TextView(getActivity());
		LinearLayout.LayoutParams tv3_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottom_small_label_size);
		tv3.setText(Translations.t().exit.toUpperCase());
		tv3.setTextColor(Color.WHITE);
		tv3.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tv3.setLayoutParams(tv3_lp);
		tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, small_labels_size);
		right_area.addView(tv3);

		bottom_layout.addView(right_area);

		rlayout.addView(bottom_layout);
	}

	/**
	 * A full-width banner centred vertically on the camera area, used for the "getting points" and
	 * "updating game" messages. Needs CANVAS_HEIGHT, so it is only called from the layout
	 * listener.
	 */
	private void createMessageLayout() {
		message_layout = new RelativeLayout(getActivity());
		message_layout.setBackgroundColor(Color.parseColor("#bb000000"));
		RelativeLayout.LayoutParams ml_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottom_layout_height);
		// Centring by margin: with CANVAS_HEIGHT 1000 and a bar height of 100, topMargin is 500 -
		// 50 = 450.
		ml_lp.topMargin = CANVAS_HEIGHT/2-bottom_layout_height/2;
		message_layout.setLayoutParams(ml_lp);
		//Center the TextView
		message_tv =  new TextView(getActivity());
		RelativeLayout.LayoutParams tv_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		message_tv.setLayoutParams(tv_lp);
		message_tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		message_tv.setTextColor(Color.WHITE);
		message_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.message_text_size));
		message_layout.addView(message_tv);

		rlayout.addView(message_layout);
	}

	private void hideMessageLayout(){
		// INVISIBLE keeps the banner's space in the layout, and showMessageLayout restores it.
		message_layout.setVisibility(View.INVISIBLE);
	}

	private void showMessageLayout(){
		message_layout.setVisibility(View.VISIBLE);
	}

	private void changeMessage(String message){
		message_tv.setText(message);
	}

	/**
	 * Does nothing while fire_bt is still null. Otherwise it greys the button and drops its
	 * listener, although center_area keeps shot_listener.
	 */
	public void disableFireBt() {
		if (fire_bt != null) {
			shot_enabled = false;
			fire_bt.setImageResource(R.drawable.fire_bt_disabled);
			fire_bt.setOnClickListener(null);
		}
	}

	public void enableFireBt() {
		// Needs both a marker in sight and no pending registration. A call that fails either
		// condition leaves the button disabled.
		if (fire_bt != null && !waitingForResponse && target_on_sight) {
			shot_enabled = true;
			fire_bt.setImageResource(R.drawable.fire_bt);
			fire_bt.setOnClickListener(shot_listener);
		}
	}	

	/**
	 * Builds the top bar: a square radar pinned right and, to its left, two half-height rows for
	 * remaining points and remaining prizes. Tapping the prizes row opens the prize list.
	 */
	private void createTopLayout() {
		top_layout = new RelativeLayout(getActivity());
		top_layout.setId(1212213);
		top_layout.setBackgroundColor(Color.parseColor("#bb000000"));
		RelativeLayout.LayoutParams bl_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottom_layout_height);
		bl_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);		
		top_layout.setLayoutParams(bl_lp);	

		glayout = new RadarView(getActivity(), 50);
		glayout.setId(12312312);
		//Push to right
		RelativeLayout.LayoutParams rd_lp = new RelativeLayout.LayoutParams(bottom_layout_height, bottom_layout_height);
		rd_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);		
		//Center vertically
		rd_lp.addRule(RelativeLayout.CENTER_VERTICAL);		
		glayout.setLayoutParams(rd_lp);
		top_layout.addView(glayout);
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setPadding(10, 0, 20, 0);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams ll_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		ll_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		//Stay to the left of the radar
		ll_lp.addRule(RelativeLayout.LEFT_OF, glayout.getId());
		ll.setLayoutParams(ll_lp);

		//Points row (centered vertically)
		LinearLayout ll_points = new LinearLayout(getActivity());
		ll_points.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams ll_p_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		ll_points.setGravity(Gravity.CENTER_VERTICAL);
		// Both rows have height 0 and weight 0.5, so each takes half of ll's height.
		ll_p_lp.weight = .5f;
		ll_points.setLayoutParams(ll_p_lp);

		//Prizes row (centered vertically)
		LinearLayout ll_prizes = new LinearLayout(getActivity());
		ll_prizes.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams ll_pr_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		ll_prizes.setGravity(Gravity.CENTER_VERTICAL);
		ll_pr_lp.weight = .5f;
		ll_prizes.setLayoutParams(ll_pr_lp);
		ll_prizes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrizes();
			}
		});


		Typeface digital_tf = Typeface.createFromAsset(getActivity().getAssets(), "digital.TTF");

		//POINTS LAYOUT
		TextView points = new TextView(getActivity());
		points.setTextSize(TypedValue.COMPLEX_UNIT_PX, labels_text_size);
		points.setTextColor(Color.WHITE);
		points.setText(Translations.t().points.toUpperCase());
		LinearLayout.LayoutParams points_lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);	
		points_lp.weight = 1;
		points_lp.leftMargin =  getResources().getDimensionPixelOffset(R.dimen.small_margin);
		points.setLayoutParams(points_lp);

		ImageView trophy_icon = new ImageView(getActivity());
		trophy_icon.setImageResource(R.drawable.trophy);
		trophy_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int label_size = getResources().getDimensionPixelOffset(R.dimen.label_icons_size);			
		LinearLayout.LayoutParams tp_lp = new LinearLayout.LayoutParams(label_size, label_size);	
		trophy_icon.setLayoutParams(tp_lp);

		points_text = new TextView(getActivity());
		points_text.setGravity(Gravity.RIGHT);
		points_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, points_text_size);
		points_text.setText("-");
		points_text.setTypeface(digital_tf);
		points_text.setTextColor(Color.GREEN);
		// A fixed width with right gravity makes the points and prizes digits line up in one
		// column.
		LinearLayout.LayoutParams tv_lp = new LinearLayout.LayoutParams(points_width, ViewGroup.LayoutParams.WRAP_CONTENT);
		points_text.setLayoutParams(tv_lp);
		//POINTS LAYOUT
		//PRIZES LAYOUT
		ImageView target_arrows_icon = new ImageView(getActivity());
		target_arrows_icon.setImageResource(R.drawable.target_arrows);
		target_arrows_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams ta_lp = new LinearLayout.LayoutParams(label_size, label_size);	
		target_arrows_icon.setLayoutParams(ta_lp);
		TextView prizes_label = new TextView(getActivity());
		prizes_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labels_text_size);
		prizes_label.setTextColor(Color.WHITE);
		prizes_label.setText(Translations.t().prizes.toUpperCase());
		LinearLayout.LayoutParams pl_lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		pl_lp.leftMargin = getResources().getDimensionPixelOffset(R.dimen.small_margin);
		pl_lp.weight = 1;
		prizes_label.setLayoutParams(pl_lp);

		prizes_text = new TextView(getActivity());
		LinearLayout.LayoutParams ptv_lp = new LinearLayout.LayoutParams(points_width, ViewGroup.LayoutParams.WRAP_CONTENT);
		prizes_text.setGravity(Gravity.RIGHT);
		prizes_text.setLayoutParams(ptv_lp);
		prizes_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, points_text_size);
		prizes_text.setText("-");
		prizes_text.setTextColor(Color.GREEN);
		prizes_text.setTypeface(digital_tf);
		//PRIZES LAYOUT

		ll_points.addView(target_arrows_icon);
		ll_points.addView(points);
		ll_points.addView(points_text);
		ll_prizes.addView(trophy_icon);
		ll_prizes.addView(prizes_label);
		ll_prizes.addView(prizes_text);
		ll.addView(ll_points);		
		ll.addView(ll_prizes);

		top_layout.addView(ll);


		rlayout.addView(top_layout);
	}		

	/**
	 * Stores the new radius in kilometres. ARData and the radar are refreshed only once the camera
	 * view exists, while the label text is rebuilt in every case. For example, 3 gives END_TEXT "3
	 * km".
	 */
	public void setMaxZoom(float MAX_ZOOM) {
		AugmentedReality.MAX_ZOOM = MAX_ZOOM;
		if (camScreen != null) {
			// Update radar
			updateDataOnZoom();
			camScreen.invalidate();
			if (glayout != null) 
				glayout.invalidate();
		}
		END_TEXT = FORMAT.format(AugmentedReality.MAX_ZOOM) + " km";
		if (endLabel != null)
			endLabel.setText(END_TEXT);
	}

	private FrameLayout.LayoutParams getZoomUILayoutParams() {
		return new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
	}

	/**
	 * The ratio argument is not read. ARData is refreshed from MAX_ZOOM as in updateDataOnZoom.
	 */
	public void setZoomRatio(float zoomRatio) {
		updateDataOnZoom();
	}

	/**
	 * Moves the sight and toggles firing from the marker under it. With target_width 80 and x 400,
	 * leftMargin is 360 and topMargin is middleY - 40. An x of -1 parks the sight horizontally
	 * centred, 150 px below the middle.
	 */
	public void updateTargetLocation(int x, int y, Marker the_marker) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) target_layout.getLayoutParams();

		if(x == -1) {
			lp.leftMargin = middleX - target_width/2;
			lp.topMargin = middleY + 150;		
		} else {
			lp.leftMargin = x - target_width/2;
			lp.topMargin = middleY - target_width/2;	
		}

		if(the_marker == null) { //No marker on sight
			target_on_sight = false;
			// Disables only on the change from enabled, so repeated calls with no marker don't
			// reset the image each time.
			if(shot_enabled) {
				GameUtils.print("Target off sight."); 
				disableFireBt();
			}
			center_top_area.setText("");
			lastItem = null;		

		} else {
			String the_title = the_marker.getName();
			target_on_sight = true;

			// The mirror case: enables only when not already enabled. enableFireBt still refuses
			// while a registration is pending.
			if(!shot_enabled){
				GameUtils.print("Target on sight!");
				enableFireBt();
			}

			// Compares names so the label is rewritten only when a different marker comes under
			// the sight.
			if(lastItem == null || !the_title.equals(lastItem)) {
				center_top_area.setText(the_title);
				lastItem = the_title;				
			}			
		}

		// Reapplying the params is what makes the new margins take effect.
		target_layout.setLayoutParams(lp);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps the screen on while the game is visible; onPause clears the flag.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		/* REGISTER */
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		/* UNREGISTER */
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onSensorChanged(SensorEvent evt) {
		super.onSensorChanged(evt);
		// Only accelerometer and magnetic readings trigger a redraw of the overlay and radar.
		// postInvalidate can be called from any thread.
		if (evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER
				|| evt.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			augmentedView.postInvalidate();
			glayout.invalidate();
		}
	}

	/**
	 * The zoom level is simply MAX_ZOOM. No scaling by seek bar progress happens here.
	 */
	private static float calcZoomLevel() {
		return MAX_ZOOM;
	}

	/**
	 * update data on zoom
	 */
	protected void updateDataOnZoom() {
		// With MAX_ZOOM 3, ARData gets radius 3, zoom text "3" and progress 100.
		float myZoomLevel = calcZoomLevel();
		ARData.setRadius(myZoomLevel);
		ARData.setZoomLevel(FORMAT.format(myZoomLevel));
		ARData.setZoomProgress(zoom_progress);
	}

	/**
	 * Both callbacks refresh ARData from MAX_ZOOM and redraw the camera view. The progress value
	 * is only logged.
	 */
	private SeekBar.OnSeekBarChangeListener myZoomBarOnSeekBarChangeListener
	= new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			GameUtils.print("Progress: "+progress);
			updateDataOnZoom();
			camScreen.invalidate();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			updateDataOnZoom();
			camScreen.invalidate();
		}
	};

	@Override  
	public boolean onTouch(View view, MotionEvent e) {
		// The first marker whose handleClick accepts the point consumes the event. markerTouched
		// runs only on ACTION_UP, so a press and its release over one marker give a single call.
		// Events that hit no marker go to the activity.
		for (Marker marker : ARData.getMarkers()) {
			if (marker.handleClick(e.getX(), e.getY())) {
				if (e.getAction() == MotionEvent.ACTION_UP)
					markerTouched(marker); 
				return true;
			}
		}
		return getActivity().onTouchEvent(e);
	}

	/**
	 * The hook called when a tap is released over a marker. Here it only logs, and subclasses can
	 * override it.
	 */
	protected void markerTouched(Marker marker) {
		GameUtils.print("markerTouched() not implemented.");
	}

	/**
	 * Binds each Prize to a prize_item row. The list passed in is kept separately rather than in
	 * the ArrayAdapter's own storage, so getCount is overridden to report its size.
	 */
	public class PrizesAdapter extends ArrayAdapter<Prize> {
		private ArrayList<Prize> values;

		public PrizesAdapter(Context context, int textViewResourceId, ArrayList<Prize> values) {
			super(context, textViewResourceId);
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused. Every visibility and text is set below in both branches,
			// so a reused row never keeps the previous prize's state.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.prize_item, null);
			}
			TextView title = (TextView) convertView.findViewById(R.id.title);
			TextView description = (TextView) convertView.findViewById(R.id.description);
			TextView available = (TextView) convertView.findViewById(R.id.available_prizes);
			TextView unclaimed = (TextView) convertView.findViewById(R.id.unclaimed_prizes);
			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			Button get_bt = (Button) convertView.findViewById(R.id.get_bt);
			get_bt.setText(Translations.t().claim_prize);

			title.setText(values.get(position).getName());
			description.setText(values.get(position).getDescription());
			// The cache name is the last path segment of the prize's file URL. See
			// getLastNameFromURL.
			ImagesManager.getImage(getLastNameFromURL(values.get(position).getFileName()), values.get(position).getFileName(), image);
			available.setText(values.get(position).getAvailable()+" "+Translations.t().prizes_left);
			// A prize with unclaimed wins shows the label and the button. Otherwise the label
			// collapses (GONE) while the button stays INVISIBLE, keeping its space.
			if(GameDatabase.getNumberOfUnclaimedPrizes(values.get(position).getId()) > 0) {
				unclaimed.setVisibility(View.VISIBLE);
				get_bt.setVisibility(View.VISIBLE);
			} else {
				unclaimed.setVisibility(View.GONE);
				get_bt.setVisibility(View.INVISIBLE);
			}
			get_bt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Toast.makeText(getActivity(), "CLICK!", Toast.LENGTH_SHORT).show();
				}
			});
			LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.layout);
			// Rows alternate by position: even rows such as 0 and 2 get the lighter colour, odd
			// rows the darker one.
			if(position%2 == 0)
				layout.setBackgroundColor(Color.parseColor("#494950"));
			else
				layout.setBackgroundColor(Color.parseColor("#383839"));

			return convertView;
		}

		@Override
		public int getCount() {
			return values.size();
		}				
	}

	/**
	 * OK closes the game screen and cancel just closes the dialog. No shot is attempted either
	 * way.
	 */
	private void showOutOfCreditsDialog() {
		final Dialog game_dialog = new Dialog(getActivity());
		game_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		game_dialog.setContentView(R.layout.out_of_credits_dialog);
		Button ok_bt= (Button) game_dialog.findViewById(R.id.ok_bt);

		Button cancel_bt = (Button) game_dialog.findViewById(R.id.cancel_bt);
		ok_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				game_dialog.dismiss();
				getActivity().finish();
			}
		});
		cancel_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				game_dialog.dismiss();				
			}
		});			

		game_dialog.show();	
	}

	/**
	 * The first step of a claim: shows the prize image, name and description. Claim moves on to
	 * the details form. Cancelling by back or outside touch asks for confirmation, with step 1, so
	 * that "no" reopens this dialog.
	 */
	private void showPrizeDialog(Prize prize, final String pointID) {
		final Prize current_prize = prize;
		final Dialog game_dialog = new Dialog(getActivity());
		game_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		game_dialog.setCancelable(true);
		game_dialog.setContentView(R.layout.claim_prize_popup);
		final ImageView image= (ImageView) game_dialog.findViewById(R.id.prize_image);
		final TextView description= (TextView) game_dialog.findViewById(R.id.description);
		description.setText(prize.getDescription());

		Picasso.with(getActivity())
		.load(prize.getFileName())
		.into(image);

		final Button claim_bt= (Button) game_dialog.findViewById(R.id.claim_bt);
		claim_bt.setText(Translations.t().claim_prize.toUpperCase());
		claim_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				game_dialog.dismiss();		
				showUserDetailsDialog(pointID, current_prize.getId());
			}
		});

		TextView claim_popup_title = (TextView) game_dialog.findViewById(R.id.claim_popup_title);
		claim_popup_title.setText(prize.getName());
		game_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				game_dialog.dismiss();	
				showConfirmExitWithoutClaimingDialog(current_prize, pointID, 1);
			}		
		});

		game_dialog.show();
	}

	/**
	 * The second step of a claim. It collects name, phone and email, prefilled from shared
	 * preferences, and sends them with the point and prize ids. It is not cancelable by back.
	 */
	private void showUserDetailsDialog(final String pointID, final int prize_id) {
		final Dialog game_dialog = new Dialog(getActivity());
		final Prize current_prize = GameDatabase.getPrizeWithID(prize_id);
		// A missing prize is only logged, and the form still opens. In that case cancelling closes
		// it without the confirmation dialog.
		if(current_prize == null)
			GameUtils.print("There's no prize with ID: "+prize_id);
		game_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		game_dialog.setCancelable(false);
		game_dialog.setContentView(R.layout.user_details_popup);

		TextView claim_popup_title = (TextView) game_dialog.findViewById(R.id.claim_popup_title);
		claim_popup_title.setText(Translations.t().fill_personal_details);

		final String name_pref = SharedPreferencesManager.getGameUserName(getActivity());
		final String phone_pref = SharedPreferencesManager.getGameUserPhone(getActivity());
		final String email_pref = SharedPreferencesManager.getGameUserEmail(getActivity());

		final EditText name = (EditText) game_dialog.findViewById(R.id.user_name);
		final EditText phone = (EditText) game_dialog.findViewById(R.id.user_phone);
		final EditText email = (EditText) game_dialog.findViewById(R.id.user_email);

		name.setHint(Translations.t().name);
		phone.setHint(Translations.t().phone);	
		email.setHint(Translations.t().email);

		Button ok = (Button) game_dialog.findViewById(R.id.ok_bt);
		ok.setText(Translations.t().send.toUpperCase());
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty fields are checked first, so the email pattern is only tested when all
				// three have text.
				if(name.getText().toString().equals("") || phone.getText().toString().equals("") || email.getText().toString().equals("")){
					Toast.makeText(getActivity(), getActivity().getString(R.string.default_empty_fields_error), Toast.LENGTH_SHORT).show();

				} else {
					if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
						Toast.makeText(getActivity(), getActivity().getString(R.string.default_invalid_email), Toast.LENGTH_SHORT).show();
					} else {
						//Save in local user
						SharedPreferencesManager.setGameUserName(getActivity(), name.getText().toString());
						SharedPreferencesManager.setGameUserPhone(getActivity(), phone.getText().toString());
						SharedPreferencesManager.setGameUserEmail(getActivity(), email.getText().toString());

						GameManager.registerPrizeWinner(name.getText().toString(), email.getText().toString(), 
								phone.getText().toString(), pointID, prize_id, null, GameManager.getUser().getId());
						game_dialog.dismiss();		
					}
				}
			}
		});

		Button cancel = (Button) game_dialog.findViewById(R.id.cancel_bt);
		cancel.setText(Translations.t().cancel.toUpperCase());
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				game_dialog.dismiss();
				if(current_prize != null)
					showConfirmExitWithoutClaimingDialog(current_prize, pointID, 2);
			}
		});

		// Filled after the listeners are set, with whatever values were last saved.
		name.setText(name_pref);
		phone.setText(phone_pref);
		email.setText(email_pref);
		game_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				game_dialog.dismiss();	
				if(current_prize != null)
					showConfirmExitWithoutClaimingDialog(current_prize, pointID, 2);
			}		
		});

		game_dialog.show();
	}


	/**
	 * Asks whether to abandon the claim. "Yes" only closes, dropping the claim. "No" reopens the
	 * step given by step.
	 */
	private void showConfirmExitWithoutClaimingDialog(final Prize prize, final String pointID, final int step) {
		final Dialog game_dialog = new Dialog(getActivity());
		game_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		game_dialog.setContentView(R.layout.exit_game_dialog);

		TextView title = (TextView) game_dialog.findViewById(R.id.out_of_credits_title);
		title.setText(Translations.t().cancel_the_prize_claim);

		Button ok = (Button) game_dialog.findViewById(R.id.ok_bt);
		ok.setText(Translations.t().yes);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				game_dialog.dismiss();
			}
		});

		Button cancel = (Button) game_dialog.findViewById(R.id.cancel_bt);
		cancel.setText(Translations.t().no);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				game_dialog.dismiss();	
				// step 1 returns to the prize dialog and step 2 to the details form. Any other
				// value just closes.
				if(step == 1)
					showPrizeDialog(prize, pointID);
				else if (step == 2)
					showUserDetailsDialog(pointID, prize.getId());
			}
		});

		game_dialog.show();	
	}



	/**
	 * Opens with the list hidden and the progress bar showing. GameStatusForInfoListMessage
	 * reveals the list once the status request below is answered.
	 */
	private void showPrizes() {
		prizes_dialog = new Dialog(getActivity());
		prizes_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		prizes_dialog.setContentView(R.layout.prizes_popup);	
		TextView prizes_title = (TextView) prizes_dialog.findViewById(R.id.prizes_title);
		prizes_title.setText(Translations.t().prizes.toUpperCase());
		prizes_progress = (ProgressBar) prizes_dialog.findViewById(R.id.progress);
		prizes_list = (ListView) prizes_dialog.findViewById(R.id.list);
		prizes_list.setVisibility(View.INVISIBLE);		

		Button ok = (Button) prizes_dialog.findViewById(R.id.ok_bt);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				prizes_dialog.dismiss();
			}
		});
		ok.setText(Translations.t().close);

		GameManager.getGameStatusForInfoList();
		prizes_dialog.show();	
	}

	/**
	 * "a/b/c.png" gives "c.png", and a string without slashes comes back whole. "/" splits into an
	 * empty array once trailing empty strings are dropped, which gives null.
	 */
	private String getLastNameFromURL(String filename) {
		String[] arr = filename.split("/");

		if(arr.length > 0) 
			return arr[arr.length-1];
		else
			return null;
	}

	/**
	 * Yes finishes the activity; no just closes the dialog.
	 */
	private void showConfirmExitDialog() {
		final Dialog game_dialog = new Dialog(getActivity());
		game_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		game_dialog.setContentView(R.layout.exit_game_dialog);
		TextView title = (TextView) game_dialog.findViewById(R.id.out_of_credits_title);
		title.setText(Translations.t().want_to_exit_game);

		Button ok = (Button) game_dialog.findViewById(R.id.ok_bt);
		ok.setText(Translations.t().yes);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				game_dialog.dismiss();	
				getActivity().finish();
			}
		});
		Button cancel = (Button) game_dialog.findViewById(R.id.cancel_bt);
		cancel.setText(Translations.t().no);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				game_dialog.dismiss();	
			}
		});

		game_dialog.show();	
	}


	/************** EVENTS ****************/


	public void onEvent(GameStatusForInfoListMessage e) {
		// Runs only after showPrizes has created the dialog at least once. Prize counts are
		// refreshed from the reply before the adapter reads GameManager.getGame().getPrizes().
		if(prizes_dialog != null) {
			prizes_progress.setVisibility(View.INVISIBLE);										

			//Update prize status also...		
			GameManager.refreshPrizesStatus(e.getStatus().getPrizeResults());

			PrizesAdapter a = new PrizesAdapter(getActivity(),R.layout.prize_item, GameManager.getGame().getPrizes());
			prizes_list.setAdapter(a);	
			prizes_list.setVisibility(View.VISIBLE);
		}		
	}

	/**
	 * A one-button dialog that only closes itself.
	 */
	public void showWarning(String message) {
		final Dialog warning = new Dialog(getActivity());
		warning.requestWindowFeature(Window.FEATURE_NO_TITLE);
		warning.setContentView(R.layout.simple_dialog);
		TextView desc = (TextView) warning.findViewById(R.id.message);
		Button ok = (Button) warning.findViewById(R.id.ok_bt);
		desc.setText(message);
		ok.setText(Translations.t().ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				warning.dismiss();				
			}
		});
		warning.show();
	}

	/**
	 * oncompletion runs only from the OK button. Closing the dialog another way, such as back,
	 * skips it.
	 */
	public void showWarning(String message, final Runnable oncompletion) {
		final Dialog warning = new Dialog(getActivity());
		warning.requestWindowFeature(Window.FEATURE_NO_TITLE);
		warning.setContentView(R.layout.simple_dialog);
		TextView desc = (TextView) warning.findViewById(R.id.message);
		Button ok = (Button) warning.findViewById(R.id.ok_bt);
		desc.setText(message);
		ok.setText(Translations.t().ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				warning.dismiss();
				oncompletion.run();
			}
		});
		warning.show();
	}

	/**
	 * Reports the outcome of a prize claim: success points the player to support, failure asks
	 * them to try again.
	 */
	public void onEvent(PrizeClaimedMessage e) {
		if(e.isSuccess()) {
			showWarning(Translations.t().data_sent_go_to_the_support);	
		} else {
			showWarning(Translations.t().unable_send_data_try_again_screen);
		}
	}

	public void onEvent(PointRegistrationMessage e) {
		GameUtils.print("POINT REGISTRATION RESPONSE!");		
		// Cleared before enableFireBt, which would otherwise refuse. Firing comes back only if a
		// marker is still under the sight.
		waitingForResponse = false;
		enableFireBt();	
		if(e.isSuccess()) {
			// An ignored point is removed from the view without a prize or a credit charge.
			if(e.isShouldIgnore()) {
				//Remove point
				if(the_shot_marker != null) {
					ARData.removeMarker(the_shot_marker);
					the_shot_marker = null;
				}				
			} else {
				//Process prize stuff...
				if(e.getPrize() != null) //There is a prize
					showPrizeDialog(e.getPrize(), e.getPointID());

				//Take point				
				if(the_shot_marker != null) {
					ARData.removeMarker(the_shot_marker);
					the_shot_marker = null;
				}

				//Take credit
				GameManager.decreaseCredits();
				// Shows the credit count after the decrease.
				left_middle_area.setText(""+GameManager.getUser().getNumberCredits());
			}
		} else {
			// On failure the marker stays in ARData and no credit is spent, so the same point can
			// be shot again.
			Toast.makeText(getActivity(), getActivity().getString(R.string.default_connection_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * On success, GPS tracking starts and its coordinates lead to a new places fetch. This
	 * requires the host activity to be a GameActivity. When the game has ended the screen closes.
	 */
	public void onEvent(GameUpdateMessage e) {		
		// Checked before plain success: an ended game shows the warning and finishes instead of
		// restarting GPS.
		if(e.isSuccess() && e.isEndOfGame()) {
			showWarning(Translations.t().game_ended, new Runnable() {
				@Override
				public void run() {
					getActivity().finish();
				}
			});
		} else if(e.isSuccess()) {
			//Game data is up-to-date start GPS if needed to get points
			((GameActivity) getActivity()).startGPSTracking();

		} else { //Error sending request for getting game update
			Toast.makeText(getActivity(), getActivity().getString(R.string.default_error_refreshing_game), Toast.LENGTH_SHORT).show();
		}
	}

	public void onEvent(final GameStatusMessage e) {
		//Parse points and prizes info
		if(e.isSuccess()) {
			// An unsuccessful status changes nothing. If polling is running, the next tick simply
			// asks again.
			final GameStatus status = e.getStatus();
			// Only the first successful status (at the start or after a game update) starts the
			// polling timer. Later statuses either refresh the counters or, when the server reports
			// a newer game version, stop polling and pull the update.
			if(gettingFirstStatus) {
				gettingFirstStatus = false;
				// Remaining prizes are summed per result. For example, results of 5 with 2 found
				// and 3 with 3 found give 3 + 0 = 3.
				int total_game_prizes = 0;
				for(PrizeResult pr : status.getPrizeResults())
					total_game_prizes += (pr.getNumberOfPrizes() - pr.getNumberOfPrizesDiscovered());	
				final int rem_prizes = total_game_prizes;	
				// The counters are set inside runOnUiThread, so the views are updated on the main
				// thread whichever thread posted the status.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Remaining points are the total minus those discovered, for example 20 -
						// 7 shows "13".
						points_text.setText(""+(status.getNumberOfPoints() - status.getNumberOfPointsDiscovered()));
						prizes_text.setText(""+rem_prizes);
						left_middle_area.setText(""+GameManager.getUser().getNumberCredits());
						hideMessageLayout();
					}
				});

				/* Only start timer after first status request is made */
				startTimer();
			} else {
				// A higher server version means the local markers are stale. They are cleared
				// before GameManager.updatePublishedGame runs, and the next GameUpdateMessage
				// restarts GPS tracking; the first status after it starts polling again.
				if(status.getGameVersion() > GameManager.getGame().getVersion()) {
					//The game has been updated
					stopTimer();
					// Set after stopTimer, so the first successful status after the update starts
					// exactly one new polling task.
					gettingFirstStatus = true;
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ARData.clearMarkers();
							changeMessage(Translations.t().updating_game);
							showMessageLayout();
						}
					});
					//Pull game update
					GameManager.updatePublishedGame();	
				} else {
					//Update points info to be more accurate 
					int total_game_prizes = 0;
					for(PrizeResult pr : status.getPrizeResults())
						total_game_prizes += (pr.getNumberOfPrizes() - pr.getNumberOfPrizesDiscovered());	
					final int rem_prizes = total_game_prizes;	
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							points_text.setText(""+(status.getNumberOfPoints() - status.getNumberOfPointsDiscovered()));
							prizes_text.setText(""+rem_prizes);
							left_middle_area.setText(""+GameManager.getUser().getNumberCredits());
							hideMessageLayout();
						}
					});
				}

			}				
		}
	}

	/**
	 * Shows the loading message, then waits for the game's active icon before fetching places near
	 * the new coordinates. The fetch and the credit text run on the UI thread.
	 */
	public void onEvent(final CoordinatesMessage event) {
		changeMessage(Translations.t().getting_points);
		//Get active icon before getting places
		ImagesManager.getImage(GameManager.getGame().getFileNameActiveIcon(), new Runnable() {
			@Override
			public void run() {				
				//get places nearby in order to add them as markers				
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GameManager.fetchGamePlaces(event.getLatitude(), event.getLongitude());
						left_middle_area.setText(""+GameManager.getUser().getNumberCredits());
					}
				});
			}
		});
	}

	/**
	 * Turns GameManager.points into markers, sets the radius to 1.5 times the reported distance,
	 * adds the markers and requests the game status. That status reply starts the polling loop.
	 */
	public void onEvent(GamePlacesFetchMessage e) {
		//Add gathered points into AR View as markers
		if(GameManager.getGameMarker() == null){
			// The default marker bitmap is decoded only once and shared by every IconMarker.
			GameManager.setGameMarker(BitmapFactory.decodeResource(getResources(), R.drawable.map_pointer2));
		}

		ArrayList<Marker> markers = new ArrayList<Marker>();

		for (GamePoint point : GameManager.points) {
			// Each marker's name is the point id as text. shot_listener sends this name to
			// GameManager.registerPoint.
			Marker temporary_marker = new IconMarker(""+point.getId(), point.getLatitude(),
					point.getLongitude(), 0, Color.DKGRAY, GameManager.getGameMarker());
			temporary_marker.setFixedAtCenter(true);
			temporary_marker.radarIcon = radar_icon;
			markers.add(temporary_marker);
		}

		// With no points nearby, the player can only acknowledge, and OK finishes the activity.
		if(markers.size() == 0) {
			showWarning(getActivity().getString(R.string.default_no_points_nearby), new Runnable() {
				@Override
				public void run() {
					getActivity().finish();
				}
			});
		} else {
			GameUtils.print("GameManager points: "+GameManager.points.size()+ " Markers size: "+markers.size());

			// Treats the distance as metres, as the division and the km label show. For example,
			// 2000 becomes 2.0 km and the radius becomes 3.0 km.
			float distance = (float) e.getDistance() / 1000f;

			GameUtils.print("Max distance in KM: "+distance);
			//Update max zoom on radar
			setMaxZoom(distance * 1.5f);

			// setMaxZoom only updates ARData once camScreen exists, so the radius is set here
			// again before the markers are added.
			ARData.setRadius(calcZoomLevel()); //In Km
			ARData.addMarkers(markers);

			//Get game status from server
			GameManager.getGameStatus();		
		}
	}

	/**
	 * cancel(true) may interrupt a poll that is running. future keeps its value, and cancelling an
	 * already cancelled future has no effect.
	 */
	public void stopTimer(){
		if(future != null)
			future.cancel(true);
	}

	public void startTimer(){
		// An initial delay of 0 means the first poll is sent at once, then one every 15 seconds on
		// the scheduler thread until stopTimer.
		future = scheduler.scheduleAtFixedRate(new Runnable(){
			@Override
			public void run() {
				GameManager.getGameStatus();
			}
		}, 0, 15, TimeUnit.SECONDS);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// The poll is cancelled before shutdown so no further status requests are sent after the
		// view is gone.
		stopTimer();
		scheduler.shutdown();
	}
}

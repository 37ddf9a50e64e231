/*
 * Full-screen viewer for the photos of one gallery album, with paging through them, moving a photo
 * to another route stop, deleting it and sharing it. onCreate reads the starting photo index and
 * album ID from the intent. initializations then picks the photo list and its count, initImages
 * fills a ViewFlipper window around the current photo, and initPicker builds a two-page pager: the
 * first page lists routes and the second lists the chosen route's points. Each move rewrites
 * current_pos and the flipper window together, then refreshes the caption and the committed route
 * and point indexes. The picker keeps committed indexes (routeSelected, pointSelected) apart from
 * pending ones (newRouteSelected, newPointSelected) until the user confirms or cancels.
 */
package pt.beware.mysight.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ShareHelper;
import com.renleren.common.utils.UIL;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.domain.RouteAlbum;
import pt.beware.mysight.domain.RoutePhoto;
import pt.beware.mysight.routes.RouteChooser;
import pt.beware.mysight.utils.GalleryObjects;

public class GalleryPhoto extends MySightActivity {
    private static final String TAG = CodeUtils.getTag(GalleryPhoto.class);
    /**
     * Valid routes from RouteCore, loaded in onCreate; every route index in this class is a
     * position in this list, not a route ID.
     */
    private ArrayList<Route> routes = null;

    /**
     * Points of the route whose list is currently in use; point indexes are positions in this
     * list, not point IDs.
     */
    private ArrayList<RoutePoint> rPoints;
    private ViewFlipper flipper;
    private TextView date;
    private TextView album_title;
    private Button change_location;

    /**
     * Choosers appended by the pager adapter as it creates them, so index 0 is the route list and
     * index 1 the point list when page 0 is created first.
     */
    private ArrayList<RouteChooser> fragments;

    private LinearLayout picker;
    private Button cancel_bt;
    private Button choose_bt;
    /**
     * Committed picks: where the current photo's route sits in routes and where its point sits in
     * rPoints.
     */
    private int routeSelected;
    private int pointSelected;
    /**
     * Pending picks made while the picker is open; resetSelection copies the committed picks here
     * and confirmChange copies these back.
     */
    private int newRouteSelected;
    private int newPointSelected;
    private Button back_bt;
    private Button forward_bt;
    /**
     * True while the picker is slid in; onBackPressed reads it to close the picker instead of
     * leaving.
     */
    private boolean picker_activated = false;
    /**
     * current_pos indexes the list returned by getPhotos, and total_pos is that list's size as
     * last set by initializations.
     */
    private int current_album;
    private int current_pos;
    private int total_pos;

    /**
     * Every photo in the gallery, filled only when the album's place ID is -1.
     */
    private ArrayList<RoutePhoto> allPhotos;
    /**
     * The picker's resting bottom margin from the layout, restored each time the picker slides
     * out.
     */
    private int bottom_margin;
    private final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    private ViewPager pager;
    private RouteAlbum album;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_photo);

        pager = (ViewPager) findViewById(R.id.pager);
        flipper = (ViewFlipper) findViewById(R.id.flipper);

        date = (TextView) findViewById(R.id.date);
        album_title = (TextView) findViewById(R.id.album);
        change_location = (Button) findViewById(R.id.change_location);

        picker = (LinearLayout) findViewById(R.id.picker);
        cancel_bt = (Button) findViewById(R.id.cancel);
        choose_bt = (Button) findViewById(R.id.choose);

        back_bt = (Button) findViewById(R.id.back);
        forward_bt = (Button) findViewById(R.id.forward);

        // Both extras must be present, because getExtras() returns null for an intent that carries
        // none.
        current_pos = getIntent().getExtras().getInt("position");
        current_album = getIntent().getExtras().getInt("album");

        fragments = new ArrayList<RouteChooser>();

        tt(change_location, choose_bt, cancel_bt);
        tt(R.id.choose_stop_title);
        back_bt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }

        });
        forward_bt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                goForward();
            }
        });

        change_location.setOnClickListener(change_location_action);

        cancel_bt.setOnClickListener(cancel_location_action);

        choose_bt.setOnClickListener(choose_location_action);

        // Read before any animation changes the margin, so it holds the layout's resting value.
        bottom_margin = ((RelativeLayout.LayoutParams) picker.getLayoutParams()).bottomMargin;

        // Sets album, the photo list and total_pos, which every step below reads.
        initializations();

        routes = RouteCore.getCore().getValidRoutes();

        // initImages runs before initPicker because it clamps current_pos to the list size, and
        // initPicker then indexes the list with it.
        initImages();
        initPicker();

        setNav();
    }

    /**
     * Resolves the album from current_album through the shared GalleryObjects store and sets
     * total_pos: an album with place ID -1 uses the list of all photos, any other album uses its
     * own photos. It runs again after a delete or a move, so the count follows the store.
     */
    private void initializations() {
        Log.v("MySight", "Current photo:" + current_pos);

        album = GalleryObjects.getInstance().getImages().getAlbumFromID(current_album);

        if (album.getPlaceID() == -1) {
            allPhotos = GalleryObjects.getInstance().getImages().getAllPhotos();
            total_pos = allPhotos.size();
        } else {
            total_pos = album.getPhotos().size();
        }

    }

    /**
     * Sets the committed route and point indexes from the current photo's point, copies them into
     * the pending ones, then installs a fresh two-page adapter showing page 0. If the point is
     * unknown or has no route, the indexes keep their earlier values, which are 0 on the first
     * call.
     */
    private void initPicker() {
        RouteCore core = RouteCore.getCore();
        RoutePoint point = core.getRoutePointById((getPhotos().get(current_pos)).getPointID());
        if (point != null && point.getRoute() != null) {
            routeSelected = getRoutePosition(point.getRoute().getId());
            rPoints = (ArrayList<RoutePoint>) routes.get(routeSelected).getRoutePoints();
            pointSelected = getPointPosition(point.getId());
        }
        resetSelection();

        MyPageAdapter pageAdapter = new MyPageAdapter(getSupportFragmentManager());
        pager.setAdapter(pageAdapter);
        pager.setCurrentItem(0);
    }

    /**
     * Slides the picker in on page 0. setFillAfter only keeps the end frame drawn while the layout
     * still sits at bottom_margin, so when the animation ends the margin is set to 0 and the
     * animation cleared; otherwise the picker would jump back once the animation is cleared.
     */
    private OnClickListener change_location_action = new OnClickListener() {

        @Override
        public void onClick(View v) {
            pager.setCurrentItem(0);
            Animation anim = AnimationUtils.loadAnimation(GalleryPhoto.this, R.anim.picker_in);
            anim.setFillAfter(true);
            picker_activated = true;
            anim.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) picker.getLayoutParams();
                    params.bottomMargin = 0;
                    picker.setLayoutParams(params);
                    picker.clearAnimation();

                }
            });
            picker.startAnimation(anim);
        }
    };

    /**
     * Commits the pending pick at once, then slides the picker out and restores bottom_margin when
     * the animation ends.
     */
    private OnClickListener choose_location_action = new OnClickListener() {

        @Override
        public void onClick(View v) {
            confirmChange();
            Animation anim = AnimationUtils.loadAnimation(GalleryPhoto.this, R.anim.picker_out);
            anim.setFillAfter(true);
            picker_activated = false;
            anim.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) picker.getLayoutParams();
                    params.bottomMargin = bottom_margin;
                    picker.setLayoutParams(params);
                    picker.clearAnimation();

                }
            });
            picker.startAnimation(anim);
        }
    };

    private OnClickListener cancel_location_action = new OnClickListener() {

        @Override
        public void onClick(View v) {
            cancelPicker();
        }
    };

    /**
     * Slides the picker out like the choose action, but calls cancelChange to restore the picks
     * only after the animation has ended.
     */
    private void cancelPicker() {
        Animation anim = AnimationUtils.loadAnimation(GalleryPhoto.this, R.anim.picker_out);
        anim.setFillAfter(true);
        picker_activated = false;
        anim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) picker.getLayoutParams();
                params.bottomMargin = bottom_margin;
                picker.setLayoutParams(params);
                picker.clearAnimation();
                cancelChange();

            }
        });
        picker.startAnimation(anim);
    }


    /**
     * Sets the in and out animations that the next moveRight uses; setLeftAnimation does the same
     * for moveLeft.
     */
    private void setRightAnimation() {
        final Animation in = AnimationUtils.loadAnimation(this, R.anim.right_in);
        final Animation out = AnimationUtils.loadAnimation(this, R.anim.right_out);
        flipper.setInAnimation(in);
        flipper.setOutAnimation(out);
    }

    private void setLeftAnimation() {
        final Animation in = AnimationUtils.loadAnimation(this, R.anim.left_in);
        final Animation out = AnimationUtils.loadAnimation(this, R.anim.left_out);
        flipper.setInAnimation(in);
        flipper.setOutAnimation(out);
    }

    /**
     * The list that current_pos and total_pos refer to: allPhotos when the place ID is -1,
     * otherwise the album's own photos.
     */
    private ArrayList<RoutePhoto> getPhotos() {
        if (album.getPlaceID() == -1)
            return allPhotos;
        else
            return album.getPhotos();
    }

    /**
     * Rebuilds the flipper as a window of up to three views (previous, current, next) that wraps
     * at both ends. The current photo goes in first at index 0, the previous one is inserted
     * before it, and the next one goes just after the displayed view. Example with 5 photos and
     * current_pos 0: the views are photo 4, photo 0 and photo 1. With 2 photos only previous and
     * current are added, because next would repeat previous; with 1 photo only the current one is
     * added.
     */
    private void initImages() {
        if (flipper != null)
            flipper.removeAllViews();
        // Clamps current_pos when it runs past the list, as after the last photo is deleted or
        // moved away.
        if (getPhotos().size() <= current_pos)
            current_pos = getPhotos().size() - 1;
        setFlipperImage(0, getPhotos().get(current_pos));
        if (total_pos > 1) {
            if (current_pos == 0) {
                setFlipperImage(0, getPhotos().get(total_pos - 1));
                if (total_pos > 2)
                    setFlipperImage(flipper.getDisplayedChild() + 1, getPhotos().get(current_pos + 1));
            } else if (current_pos == total_pos - 1) {
                setFlipperImage(0, getPhotos().get(current_pos - 1));
                if (total_pos > 2)
                    setFlipperImage(flipper.getDisplayedChild() + 1, getPhotos().get(0));
            } else {
                setFlipperImage(0, getPhotos().get(current_pos - 1));
                if (total_pos > 2)
                    setFlipperImage(flipper.getDisplayedChild() + 1, getPhotos().get(current_pos + 1));
            }
        }
        setCurrentInfo();
    }

    /**
     * Shows the photo's date as day-month-year with 24-hour time, and its point name. It also
     * works out the committed route and point indexes again from the photo's point; if the point
     * or its route is not found, the indexes keep their previous values.
     */
    private void setCurrentInfo() {
        RoutePhoto photo = getPhotos().get(current_pos);
        date.setText(df.format(photo.getDate().getTime()));
        album_title.setText(photo.getPointName());

        RouteCore core = RouteCore.getCore();
        RoutePoint point = core.getRoutePointById((getPhotos().get(current_pos)).getPointID());
        if (point != null) {
            Route r = point.getRoute();
            if (r != null) {
                routeSelected = getRoutePosition(r.getId());
                rPoints = (ArrayList<RoutePoint>) routes.get(routeSelected).getRoutePoints();
                pointSelected = getPointPosition(point.getId());
            }
        }
    }

    /**
     * Shows the view before the displayed one, using the left animations; callers then fix
     * current_pos and the window themselves.
     */
    private void moveLeft() {
        setLeftAnimation();
        flipper.setDisplayedChild(flipper.getDisplayedChild() - 1);
        Log.v("MySight", "Current flipper view: " + flipper.getDisplayedChild());
    }

    private void moveRight() {
        setRightAnimation();
        flipper.setDisplayedChild(flipper.getDisplayedChild() + 1);
        Log.v("MySight", "Current flipper view: " + flipper.getDisplayedChild());
    }

    /**
     * Steps to the previous photo and wraps from 0 to total_pos - 1. With more than two photos the
     * window is previous, current, next, shown at index 1. After moveLeft shows index 0, the old
     * next at index 2 is dropped and addLeftView inserts the new previous at 0, which pushes the
     * displayed view back to index 1. With two photos both neighbours are already in the window,
     * so no view is swapped.
     */
    private void goBack() {
        moveLeft();
        if (current_pos == 0)
            current_pos = total_pos - 1;
        else
            current_pos--;
        if (total_pos > 2) {
            flipper.removeViewAt(2);
            addLeftView();
        }
        setCurrentInfo();
        resetSelection();
    }

    /**
     * Inserts at index 0 the photo before current_pos, wrapping to the last one; addRightView adds
     * at index 2 the photo after it, wrapping to 0.
     */
    private void addLeftView() {
        if (current_pos == 0)
            setFlipperImage(0, getPhotos().get(total_pos - 1));
        else
            setFlipperImage(0, getPhotos().get(current_pos - 1));
    }

    private void addRightView() {
        if (current_pos == total_pos - 1)
            setFlipperImage(2, getPhotos().get(0));
        else
            setFlipperImage(2, getPhotos().get(current_pos + 1));
    }

    /**
     * Mirror of goBack: wraps from the last photo to 0, drops the view at index 0 and adds the new
     * next view at index 2. Example with 5 photos at position 4: current_pos becomes 0 and the new
     * right view is photo 1.
     */
    private void goForward() {
        moveRight();
        if (current_pos == total_pos - 1)
            current_pos = 0;
        else
            current_pos++;
        if (total_pos > 2) {
            flipper.removeViewAt(0);
            addRightView();
        }
        setCurrentInfo();
        resetSelection();
    }

    /**
     * Loads the photo's file from getOutputMediaDir, bounded to 300 dp per side, into a new
     * ImageView inserted at pos.
     */
    private void setFlipperImage(int pos, RoutePhoto photo) {
        ImageView im = new ImageView(getApplicationContext());
        File photoFile = new File(GalleryUtils.getOutputMediaDir(), photo.getFilename());
        Bitmap bm = UIL.loadSync(photoFile.getAbsolutePath(), ImageUtils.dp2px(300), ImageUtils.dp2px(300));
        im.setImageBitmap(bm);
        flipper.addView(im, pos);
    }

    /**
     * Records a route picked on page 0: loads its points into the second chooser, resets the
     * pending point to that list's first entry and moves the pager to page 1. The committed
     * indexes stay as they are until confirmChange.
     */
    public void routeSelected(int position) {
        rPoints = (ArrayList<RoutePoint>) routes.get(position).getRoutePoints();
        fragments.get(1).setPointList(rPoints);
        newRouteSelected = position;
        newPointSelected = 0;
        fragments.get(1).setSelected(0);
        pager.setCurrentItem(1);
    }

    /**
     * Records only the pending point; nothing is saved until confirmChange.
     */
    public void pointSelected(int position) {
        newPointSelected = position;
    }

    /**
     * Moves the current photo to the pending point. It sets the point's keep flag and the photo's
     * point ID, passes the old and new point IDs to the image store, and saves the whole store to
     * disk. It then raises both change flags on GalleryObjects and makes the pending picks the
     * committed ones. rPoints.get(newPointSelected) depends on rPoints being the list the pending
     * point index was picked from.
     */
    public void confirmChange() {
        // Captured before the photo's point ID is overwritten below.
        int oldpoint_id = (getPhotos().get(current_pos)).getPointID();
        Log.v("MySight", "Changing photo. Old: " + oldpoint_id + " New: " + newPointSelected);
        RoutePoint point = rPoints.get(newPointSelected);
        point.setKeep(true);
        (getPhotos().get(current_pos)).setPointID(point.getId());
        GalleryObjects.getInstance().getImages().changePhoto(oldpoint_id, point.getId(), getPhotos().get(current_pos));
        if (getPhotos().size() > current_pos)
            album_title.setText((getPhotos().get(current_pos)).getPointName());
        GalleryUtils.saveRoutesImages(this, GalleryObjects.getInstance().getImages());
        GalleryObjects.getInstance().gridchanged = true;
        GalleryObjects.getInstance().listchanged = true;
        routeSelected = newRouteSelected;
        pointSelected = newPointSelected;
        // The photo has left this stop's album: the screen follows the album, as after a delete.
        if (album.getPlaceID() != -1) {
            initializations();
            // Closes the viewer when the move left the album empty; otherwise the window is
            // rebuilt, with current_pos clamped to the smaller list.
            if (getPhotos().isEmpty()) finish();
            else initImages();
        }
    }

    /**
     * Discards the pending picks by copying the committed ones back, reloads rPoints for that
     * route and moves the highlight in both choosers back to it.
     */
    public void cancelChange() {
        resetSelection();
        rPoints = (ArrayList<RoutePoint>) routes.get(newRouteSelected).getRoutePoints();
        if (fragments != null && fragments.size() > 1) {
            fragments.get(0).setSelected(newRouteSelected);
            fragments.get(1).setPointList(rPoints);
            fragments.get(1).setSelected(newPointSelected);
        }
    }

    /**
     * Two fixed pages: page 0 lists routes with routeSelected highlighted, and page 1 lists that
     * route's points with pointSelected highlighted. Each fragment it creates is appended to
     * fragments, which is how the rest of the activity reaches the choosers.
     */
    private class MyPageAdapter extends FragmentPagerAdapter {

        public MyPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {

            if (i == 0) {
                RouteChooser frag = new RouteChooser();
                frag.setup(routes, routeSelected);
                fragments.add(frag);
                return frag;
            } else {
                // Reloads rPoints for the committed route, so routes must hold at least one entry
                // when this page is created.
                rPoints = (ArrayList<RoutePoint>) routes.get(routeSelected).getRoutePoints();
                RouteChooser frag = new RouteChooser();
                frag.setup(pointSelected, rPoints);
                fragments.add(frag);
                return frag;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Copies the committed picks into the pending ones and highlights them again in both choosers,
     * once both choosers exist.
     */
    private void resetSelection() {
        newPointSelected = pointSelected;
        newRouteSelected = routeSelected;
        if (fragments != null && fragments.size() > 1) {
            fragments.get(0).setSelected(routeSelected);
            fragments.get(1).setSelected(pointSelected);
        }
        Log.v("MySight", "Resetting selection. Route selected: " + routeSelected + " Point selected: " + pointSelected);
    }

    /**
     * Linear search for the route's index in routes; an ID that is not found gives 0, the first
     * route.
     */
    private int getRoutePosition(int id) {
        for (int i = 0; i < routes.size(); i++) {
            if (routes.get(i).getId() == id)
                return i;
        }
        return 0;
    }

    /**
     * Same search over rPoints, which is first loaded from the committed route if it is still
     * null; an ID that is not found also gives 0.
     */
    private int getPointPosition(int id) {
        if (rPoints == null)
            rPoints = (ArrayList<RoutePoint>) routes.get(routeSelected).getRoutePoints();
        for (int i = 0; i < rPoints.size(); i++) {
            if (rPoints.get(i).getId() == id)
                return i;
        }
        return 0;
    }

    /**
     * While the picker is open, Back closes it and drops the pending picks instead of leaving the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (picker_activated) {
            cancelPicker();
        } else
            super.onBackPressed();
    }

    @SuppressWarnings("unused")
    private boolean canMoveLeft() {
        if (current_pos == 0)
            return false;
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Adds a delete button and a share button to navBar, each 50 dp wide and full height with a 1
     * dp left margin; both buttons use one shared LayoutParams object.
     */
    private void setNav() {
        int w = ImageUtils.dp2px(50);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(ImageUtils.dp2px(1), 0, 0, 0);
        ImageButton fb = new ImageButton(this);
        fb.setPadding(0, 0, 0, 0);
        fb.setScaleType(ImageView.ScaleType.FIT_XY);
        fb.setImageResource(R.drawable.button_facebook);
        fb.setLayoutParams(params);
        ImageButton del = new ImageButton(this);
        del.setPadding(0, 0, 0, 0);
        del.setScaleType(ImageView.ScaleType.FIT_XY);
        del.setImageResource(R.drawable.button_delete);
        del.setLayoutParams(params);
        del.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GalleryPhoto.this);
                builder.setTitle(Localization.t("warning"));
                builder.setMessage(Localization.t("lbl_delete_photo"));
                builder.setNegativeButton(Localization.t("no"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton(Localization.t("yes"), new DialogInterface.OnClickListener() {

                    // Removes the photo from the store, saves the store and works out the list
                    // again; if the list is now empty the viewer closes. Otherwise the window and
                    // picker are rebuilt around current_pos, clamped if it went past the end, and
                    // goBack then moves one photo earlier, wrapping at the start.
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {

                        RoutePhoto photo = getPhotos().get(current_pos);
                        GalleryObjects.getInstance().getImages().removePhoto(photo);
                        GalleryUtils.saveRoutesImages(GalleryPhoto.this, GalleryObjects.getInstance().getImages());
                        initializations();
                        if (getPhotos().size() == 0)
                            GalleryPhoto.this.finish();
                        else {
                            initImages();
                            initPicker();
                            goBack();
                        }
                    }
                });
                builder.show();
            }
        });
        fb.setOnClickListener(postPhoto);
        navBar.addView(del);
        navBar.addView(fb);
    }

    /**
     * Shares the current photo's file with its custom name through ShareHelper.
     */
    View.OnClickListener postPhoto = new OnClickListener() {

        @Override
        public void onClick(View v) {
            RoutePhoto p = getPhotos().get(current_pos);

            File file = new File(GalleryUtils.getOutputMediaDir(), p.getFilename());
            ShareHelper.shareTextImage(GalleryPhoto.this, "FACEBOOK_APP_ID_PLACEHOLDER", p.getCustomName(), file);
        }
    };


}

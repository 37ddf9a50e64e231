/*
 * Shows the photos of one album as a three-column grid of thumbnails and opens a single photo when
 * one is tapped. The album is looked up by the place ID passed in the "position" extra. The lookup
 * goes to the shared GalleryObjects image collection, which GalleryListActivity fills before
 * starting this screen. An album whose place ID is -1 stands for every photo and is backed by the
 * flat allPhotos list instead of its own photo list. onResume looks the album up again each time,
 * so deletions made in the photo screen show up, and it closes the grid once nothing is left.
 */
package pt.beware.mysight.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.renleren.common.utils.CodeUtils;

import java.io.File;
import java.util.ArrayList;

import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.domain.RouteAlbum;
import pt.beware.mysight.domain.RoutePhoto;
import pt.beware.mysight.domain.RoutesImages;
import pt.beware.mysight.utils.GalleryObjects;
import pt.beware.mysight.utils.GridImageView;

public class GalleryGridActivity extends MySightActivity {

    private GridView gridview;
    private String albumName;
    /**
     * Re-fetched in onResume; place ID -1 marks the all-photos album and -2 a placeholder used
     * when the album can no longer be found.
     */
    private RouteAlbum album;
    // height of each grid cell
    private int max_height;
    /**
     * Place ID received from GalleryListActivity, kept so onResume can look the album up again.
     */
    private int albumId;
    /**
     * Filled only when the album's place ID is -1; the adapter then reads counts and photos from
     * here instead of from the album.
     */
    private ArrayList<RoutePhoto> allPhotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_grid);

        Bundle extras = getIntent().getExtras();
        albumId = extras.getInt("position");

        // check photos status
        RoutesImages images = GalleryObjects.getInstance().getImages();
        album = images.getAlbumFromID(albumId);

        // if album is for all photos, then create a list with them
        if (album.getPlaceID() == -1)
            allPhotos = GalleryObjects.getInstance().getImages().getAllPhotos();

        Log.v("MySight", "Album has " + album.getPhotos().size() + " photos.");

        // set the size of the image views
        gridview = (GridView) findViewById(R.id.gridview);
        // The grid's width is only known after layout, so the cell height and the first adapter
        // wait for a global layout pass.
        CodeUtils.runOnGlobalLayout(gridview, new Runnable() {
            @Override
            public void run() {
                Log.v("MySight", "Grid size: " + gridview.getWidth());
                // A third of the width, rounded down, less three times the offset dimension in
                // pixels; for example, a width of 1080 gives 360, and an offset of 4 px gives 360
                // - 12 = 348.
                max_height = (int) (Math.floor((float) gridview.getWidth() / 3) - (3 * getResources().getDimension(R.dimen.grid_horizontal_offset)));
                Log.v("MySight", "Max height: " + max_height);
                gridview.setAdapter(new ImageAdapter(GalleryGridActivity.this));
            }
        });

        RoutePoint point = RouteCore.getCore().getRoutePointById(album.getPlaceID());
        // The title is the localized "all" for the all-photos album, otherwise the route point's
        // name, or "Point <id>" when the core has no point with that ID.
        albumName = (album.getPlaceID() == -1 ? Localization.t("all") : (point != null ? point.getName()  : "Point " + album.getPlaceID()));

        navBar.setTitle(albumName);
    }

    @Override
    public void onResume() {
        super.onResume();

        // reset album
        album = GalleryObjects.getInstance().getImages().getAlbumFromID(albumId);

        // image was delete and returned to previous screen
        if (album == null) {
            // A placeholder album with place ID -2 stands in so the checks below still have an
            // album to read.
            album = new RouteAlbum();
            album.setPlaceID(-2);
        }

        // if album is for all photos, then create a list with them
        if (album.getPlaceID() == -1) {
            allPhotos = GalleryObjects.getInstance().getImages().getAllPhotos();
            if (allPhotos == null || allPhotos.size() == 0) {
                // image was last one deleted and returns to grid view
                finish();
            }
        } else if (album.getPhotos().size() == 0) {
            // image was last one deleted and returns to grid view
            finish();
        }

        // A fresh adapter makes the count and the positions match the album just reloaded.
        gridview.setAdapter(new ImageAdapter(GalleryGridActivity.this));
        // Clears the shared flag once the grid has been rebuilt from the current data.
        GalleryObjects.getInstance().gridchanged = false;
    }

    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        /**
         * Uses the same source as getView (allPhotos for place ID -1, the album's photos
         * otherwise), so every position it allows exists there.
         */
        public int getCount() {
            int count;
            if (album.getPlaceID() == -1)
                count = allPhotos.size();
            else
                count = album.getPhotos().size();

            return count;
        }

        /**
         * Returns no item and a fixed ID; getView reads each photo by position directly.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

// create a new ImageView for each item referenced by the Adapter
        public View getView(final int position, View convertView, ViewGroup parent) {
            GridImageView imageView;
            // Only newly created cells get the black background and the max_height row height;
            // recycled cells keep what they already have.
            if (convertView == null) {
                imageView = new GridImageView(mContext);
                imageView.setBackgroundColor(Color.BLACK);
                imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, max_height));
                imageView.setPadding(0, 0, 0, 0);
            } else {
                imageView = (GridImageView) convertView;
            }

            RoutePhoto p;
            if (album.getPlaceID() == -1)
                p = allPhotos.get(position);
            else
                p = album.getPhotos().get(position);

            String filename = p.getFilename();

            // TODO Load bitmap in bg thread
            File file = new File(GalleryUtils.getThumbsDir(GalleryGridActivity.this), filename);
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
            imageView.setImageBitmap(bmp);

            // The listener is replaced on every bind so a recycled cell opens the photo at its
            // current position; GalleryPhoto receives that position and the album's place ID.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(GalleryGridActivity.this, GalleryPhoto.class);
                    i.putExtra("position", position);
                    i.putExtra("album", album.getPlaceID());
                    startActivity(i);
                }
            });

            return imageView;
        }
    }

}

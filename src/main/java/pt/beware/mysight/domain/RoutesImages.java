/*
 * Groups photos into albums keyed by place ID, with a place ID of -1 collecting photos that have
 * no route point. getAlbumFromID creates and registers an album when none matches. Because of
 * that, adding, moving and removing photos always get an album back. Albums other than -1 are
 * dropped as soon as a removal leaves them empty, so only the -1 album can stay empty.
 */
package pt.beware.mysight.domain;

import android.util.Log;

import com.renleren.common.utils.CodeUtils;

import java.util.ArrayList;

public class RoutesImages {


    /**
     * Each place ID is expected to appear at most once, since lookups return the first album whose
     * ID matches.
     */
    private ArrayList<RouteAlbum> albums = new ArrayList<>();

    private static final String TAG = CodeUtils.getTag(RoutesImages.class);

    /**
     * Seeds the -1 album so that getAllAlbum finds it from the start.
     */
    public RoutesImages() {
        RouteAlbum ra = new RouteAlbum();
        ra.setPlaceID(-1);
        albums.add(ra);

    }

    public ArrayList<RouteAlbum> getAlbums() {
        return this.albums;
    }

    public void setAlbums(ArrayList<RouteAlbum> albums) {
        this.albums = albums;
    }


    /**
     * Photos without a point go to the -1 album. Any other point ID gets its album, created on
     * first use.
     */
    public void addPhoto(RoutePhoto photo) {
        if (photo.getPointID() == -1) {
            RouteAlbum ra = getAllAlbum();
            if (ra != null) {
                ra.getPhotos().add(photo);
            } else {
                Log.w(TAG, "AllAlbum is null");
            }
        } else {
            RouteAlbum ra = getAlbumFromID(photo.getPointID());
            ra.getPhotos().add(photo);
        }
    }

    /**
     * Returns null only if the -1 album is gone, for example after setAlbums replaced the list.
     */
    public RouteAlbum getAllAlbum() {
        for (RouteAlbum album : albums) {
            if (album.getPlaceID() == -1) return album;
        }
        return null;
    }


    /**
     * Never returns null: a missing ID gets a new empty album appended to the list and returned.
     */
    public RouteAlbum getAlbumFromID(int id) {
        for (RouteAlbum album : albums) {
            if (album.getPlaceID() == id) {
                return album;
            }
        }
        //cria novo album
        RouteAlbum a = new RouteAlbum();
        a.setPlaceID(id);
        albums.add(a);
        return a;
    }

    /**
     * Order matters: the photo is removed from the old album, which may delete that album, before
     * it is added to the new one.
     */
    public void changePhoto(int potentialOldPlaceID, int potentialNewPlaceID, RoutePhoto p) {

        removePhotoFromAlbum(potentialOldPlaceID, p);
        getOrCreateAlbumFromID(potentialNewPlaceID).addPhoto(p);

    }


    private RouteAlbum getOrCreateAlbumFromID(int id) {
        RouteAlbum album = getAlbumFromID(id);

        if (album == null) {
            RouteAlbum newAlbum = new RouteAlbum();
            newAlbum.setPlaceID(id);
            albums.add(newAlbum);
            album = newAlbum;
        }

        return album;
    }


    /**
     * If no album has this ID, the lookup creates one, and it is then dropped again because it is
     * empty and not -1.
     */
    private void removePhotoFromAlbum(int originPlaceID, RoutePhoto p) {
        Log.v("MySight", "Removing photo from album " + originPlaceID);
        RouteAlbum album = getAlbumFromID(originPlaceID);
        if (album != null) {
            album.removePhoto(p);

            if (album.getPhotos().size() == 0 && album.getPlaceID() != -1)
                removeAlbum(album);
        }
    }

    /**
     * Removes the first album with the same place ID, not necessarily the same object.
     */
    private void removeAlbum(RouteAlbum album) {
        int remove = -1;

        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).getPlaceID() == album.getPlaceID()) {
                remove = i;
                break;
            }
        }
        if (remove != -1) albums.remove(remove);
    }

    public int getTotalSize() {
        int size = 0;

        for (RouteAlbum album : albums) {
            size += album.getPhotos().size();
        }

        return size;
    }

    /**
     * Builds a new flat list in album order. Changes to it do not touch the albums.
     */
    public ArrayList<RoutePhoto> getAllPhotos() {
        ArrayList<RoutePhoto> photos = new ArrayList<>();

        for (RouteAlbum album : albums) {
            photos.addAll(album.getPhotos());
        }

        return photos;
    }

    /**
     * Uses the photo's current point ID to find its album, so it must match the album the photo
     * was filed under.
     */
    public void removePhoto(RoutePhoto photo) {
        RouteAlbum album = getAlbumFromID(photo.getPointID());
        album.removePhoto(photo);

        if (album.getPlaceID() != -1 && album.getPhotos().size() == 0) {
            removeAlbum(album);
        }
    }

}

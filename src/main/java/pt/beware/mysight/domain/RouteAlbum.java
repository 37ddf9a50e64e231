/*
 * Holds the photos attached to one place ID, with -1 as the default ID for photos tied to no
 * place. Callers either add through the list returned by getPhotos or through addPhoto.
 * removePhoto finds its target by filename rather than by object identity.
 */
package pt.beware.mysight.domain;

import android.util.Log;

import java.util.ArrayList;

public class RouteAlbum {

    /**
     * getPhotos returns this same list, so callers that add to it change the album directly.
     */
    private ArrayList<RoutePhoto> photos = new ArrayList<>();
    /**
     * -1 marks the album for photos with no place; RoutesImages never drops this album when it is
     * empty.
     */
    private int placeID = -1;

    public RouteAlbum() {
    }

    public ArrayList<RoutePhoto> getPhotos() {
        return this.photos;
    }

    public void setPhotos(ArrayList<RoutePhoto> photos) {
        this.photos = photos;
    }

    public int getPlaceID() {
        return this.placeID;
    }

    public void setPlaceID(int placeID) {
        this.placeID = placeID;
    }

    public void removePhoto(RoutePhoto photo) {
        int remove = -1;

        for (int i = 0; i < this.photos.size(); i++) {
            // Matches on filename, so a different RoutePhoto object with the same filename counts
            // as the same photo, and only the first match is removed.
            if (this.photos.get(i).getFilename().equals(photo.getFilename())) {
                remove = i;
                break;
            }
        }

        if (remove != -1) {
            Log.v("MySight", "Photo removed");
            this.photos.remove(remove);
        } else {
            Log.v("MySight", "Couldn't remove Photo");
        }
    }

    public void addPhoto(RoutePhoto photo) {
        photos.add(photo);
    }
}

package pt.beware.mysight.utils;

import pt.beware.mysight.domain.RoutesImages;

/**
 * Hands the gallery's index from the album list to the grid and the photo screen. The flags tell
 * the earlier screens that a later one changed the albums.
 */
public class GalleryObjects {

    private static final GalleryObjects instance = new GalleryObjects();

    private RoutesImages images;
    public boolean gridchanged;
    public boolean listchanged;

    public static GalleryObjects getInstance() {
        return instance;
    }

    public RoutesImages getImages() {
        return images;
    }

    public void setImages(RoutesImages images) {
        this.images = images;
    }
}

/*
 * Resolves the bitmaps shown for points of interest: bundled drawables chosen by icon name, remote
 * icons fetched through UIL, and a generated discount icon. Decoded and generated bitmaps are
 * shared across callers in a static SparseArray of weak references, keyed by drawable id. That
 * lets the garbage collector reclaim them, in which case they are rebuilt on the next request.
 */
package pt.beware.mysight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;

import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.UIL;

import java.lang.ref.WeakReference;

import pt.beware.RouteCore.Point;
import pt.beware.mysight.routes.IconMaker;

public class MySightPOI {

    private static final String TAG = CodeUtils.getTag(MySightPOI.class);

    /**
     * Cache key for the generated discount icon, kept alongside drawable ids in the same cache.
     */
    public static final int DISCOUNT_KEY = -8574; // ARBITRARY NUMBER!
    /**
     * Weak values mean a lookup can find an entry whose bitmap is already gone, so every read
     * checks get() for null.
     */
    static SparseArray<WeakReference<Bitmap>> poiIconCache = new SparseArray<WeakReference<Bitmap>>();

    public static Bitmap iconForPOI(Point p) {
        return iconForPOI(CFApp.getContext(), p);
    }

    public static Bitmap iconForPOI(Context c, Point p) {
        return iconForPOI(c, p, 25);
    }

    public static Bitmap iconForPOI(Point p, int size) {
        return iconForPOI(CFApp.getContext(), p, size);
    }

    /**
     * The size is converted to pixels but used only for the UIL branches; bundled drawables are
     * decoded at their own size. A discount point fetches a remote image named by its icon entry
     * plus .png.
     */
    public static Bitmap iconForPOI(Context c, Point p, int size) {
        int dp = ImageUtils.dp2px(size);
        switch (p.getType()) {
            case pos:
                return iconForPOI(c, POIType.pos.res(), POIType.pos.toString());
            case discount:
                return UIL.getIcon(p.getMultimedia().getFirst("icon") + ".png", dp, dp);
            default:
                // A direct icon link takes precedence over the named bundled icon.
                if (p.icon_link != null) return UIL.getIcon(p.icon_link, dp, dp);
                return iconForPOI(c, p.getMultimedia().getFirst("icon"));

        }
    }

    /**
     * Unlike iconForPOI, a discount point here gets a locally drawn 25dp icon instead of a
     * downloaded image.
     */
    public static Bitmap mapIconForPOI(Context c, Point p) {
        switch (p.getType()) {
            case pos:
                return iconForPOI(c, POIType.pos);
            case discount: {
                WeakReference<Bitmap> cache = poiIconCache.get(DISCOUNT_KEY);
                Bitmap cached = cache == null ? null : cache.get();
                // Rebuilt both when nothing was cached and when the weak reference has been
                // cleared.
                if (cached == null) {
                    Bitmap discountIcon = IconMaker.createDiscountIcon(ImageUtils.dp2px(25));
                    poiIconCache.put(DISCOUNT_KEY, new WeakReference<Bitmap>(discountIcon));
                    return discountIcon;
                } else {
                    return cached;
                }
            }
            default:
                if (p.icon_link != null) return UIL.getIcon(p.icon_link, ImageUtils.dp2px(25), ImageUtils.dp2px(25));
                return iconForPOI(c, p.getMultimedia().getFirst("icon"));
        }
    }

    public static Bitmap iconForPOI(Context c, POIType type) {
        return iconForPOI(c, type.res(), type.toString());
    }

    public static Bitmap iconForPOI(Context c, String name) {
        return iconForPOI(c, resourceForPOI(name), name);
    }

    /**
     * nid is used only in the log message. A failed decode is not cached, so it is retried on
     * every request and null is returned.
     */
    public static Bitmap iconForPOI(Context c, int res, String nid) {
        WeakReference<Bitmap> weakReference = poiIconCache.get(res);
        Bitmap bitmap = weakReference!=null ? weakReference.get() : null;
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(c.getResources(), res);
            if (bitmap != null) {
                poiIconCache.put(res, new WeakReference<Bitmap>(bitmap));
            } else {
                Log.e(TAG, "POI Icon "+nid+" not found");
            }
        }
        return bitmap;
    }

    /**
     * Lowercases the name and matches it to a POIType. Unknown or null names fall back to other,
     * which maps to the star drawable. For example, "Museums" gives icon_11 and "cafe" gives star.
     */
    public static int resourceForPOI(String nid) {
        POIType type = POIType.other;
        if (nid != null) {
            try {
                type = POIType.valueOf(nid.toLowerCase());
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage() + " icon " + nid, e);
                type = POIType.other;
            }
        }
        return type.res();
    }

    /**
     * A point with no icon entry goes straight to the star drawable.
     */
    public static int resourceForPOI(Point p) {
        String s = p.getMultimedia().getFirst("icon");
        return s != null ? resourceForPOI(s) : R.drawable.star;
    }


    /**
     * The constant names are the lowercase icon names that resourceForPOI matches, so renaming one
     * changes which strings resolve to it.
     */
    public enum POIType {
        arquitecture, education, leisure, markets, museums, parks_and_gardens,
        places_of_interest, religious, restaurants, services, shopping, sports,
        squares, theaters, zoos_and_aquariums,
        pos,
        discount,
        other;

        int res() {
            switch (this) {
                case arquitecture: return R.drawable.icon_1;
                case religious: return R.drawable.icon_2;
                case theaters: return R.drawable.icon_3;
                case sports: return R.drawable.icon_4;
                case parks_and_gardens: return R.drawable.icon_5;
                case places_of_interest: return R.drawable.icon_6;
                case squares: return R.drawable.icon_7;
                case markets: return R.drawable.icon_8;
                case services: return R.drawable.icon_9;
                case education: return R.drawable.icon_10;
                case museums: return R.drawable.icon_11;
                case zoos_and_aquariums: return R.drawable.icon_12;
                case shopping: return R.drawable.icon_13;
                case restaurants: return R.drawable.icon_14;
                case leisure: return R.drawable.icon_15;
                case pos: return R.drawable.icon_bilhetes;
                case discount: return R.drawable.icon_discount;
                // Reached only by other, which uses the star drawable.
                default:
                    return R.drawable.star;
            }
        }
    }

}

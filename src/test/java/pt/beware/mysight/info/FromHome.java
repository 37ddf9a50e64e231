package pt.beware.mysight.info;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import pt.beware.mysight.AppTestCase;

/** Brings the app to Home as a user does on the first run, the stand-in servers serving as told. */
public abstract class FromHome extends AppTestCase {

    /** What the servers should serve differently, before the app starts. */
    protected void serve() {
    }

    @Before
    public void home() throws Exception {
        serve();
        toHome();
    }

    /** The shown view of this type on the screen, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The latitudes of the markers on the screen's map (the maps stand-in keeps them in its
     * GoogleMap), but the user's, which waits at 0,0 for a fix.
     */
    @SuppressWarnings("unchecked")
    protected List<Double> markerLatitudes() throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        find(host.current().getWindow().getDecorView(), MapView.class).getMapAsync(m -> map[0] = m);
        host.pass(200);
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        List<Double> latitudes = new ArrayList<>();
        for (Marker m : (List<Marker>) markers.get(map[0])) {
            if (m.getPosition().latitude != 0) latitudes.add(m.getPosition().latitude);
        }
        return latitudes;
    }
}

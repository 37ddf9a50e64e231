/*
 * Holds one vehicle position: equipment name, line and stop IDs, and latitude and longitude kept
 * as strings. getLocation and getLatLng parse those strings on first use and cache the result.
 * Later edits to Latitude or Longitude are therefore not reflected. BusPositionJSON gives a
 * concrete named list type of positions.
 */
package pt.beware.mysight.findbus;

import com.renleren.common.utils.CodeUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import pt.beware.RouteCore.RCLocation;

@SuppressWarnings("unused")
public class BusPosition {
    private static final String TAG = CodeUtils.getTag(BusPosition.class);
    String AssetId;
    String DeviceModelName;
    String EquipmentName;
    String LastTimestamp;
    int LastStopId;
    int LineId;
    String Latitude;
    String Longitude;

    /**
     * Both caches start null and are filled independently by their getters.
     */
    private RCLocation mCacheLocation;
    private LatLng mCacheLatLng;

    public BusPosition() {
    }

    public String getName() {
        return EquipmentName;
    }

    /**
     * Double.parseDouble throws when Latitude or Longitude is null or not a number, so these
     * fields must be set before either getter or toString is called.
     */
    public RCLocation getLocation() {
        if (mCacheLocation == null) mCacheLocation = new RCLocation(Double.valueOf(Double.parseDouble(Latitude)), Double.valueOf(Double.parseDouble(Longitude)));
        return mCacheLocation;

    }

    public LatLng getLatLng() {
        if (mCacheLatLng == null) mCacheLatLng = new LatLng(Double.parseDouble(Latitude), Double.parseDouble(Longitude));
        return mCacheLatLng;
    }

    @Override
    public String toString() {
        return "[EqPos " + this.EquipmentName + " @ " + this.getLocation() + " ]";
    }

    /**
     * A concrete subclass fixes the element type, so a list of positions can be named as one
     * class.
     */
    public static class BusPositionJSON extends ArrayList<BusPosition> {}

}

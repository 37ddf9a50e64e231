/*
 * While the fragment is resumed, it listens to the accelerometer and the magnetometer and low-pass
 * filters each. Once both have a reading, every later event turns them into a rotation matrix for
 * ARData. Listening stops on pause.
 */
package pt.beware.bewaregameengine.lib.activities;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;

import pt.beware.bewaregameengine.lib.data.ARData;

/**
 * The AR screen's base: while resumed, turns the accelerometer and the compass into the device
 * rotation that ARData holds.
 */
public abstract class SensorsActivity extends Fragment implements SensorEventListener {

    /** Weight of a new reading in the low-pass filter. */
    private static final float ALPHA = 0.2f;

    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean haveGravity, haveGeomagnetic;
    private SensorManager sensors;

    @Override
    public void onResume() {
        super.onResume();
        sensors = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            Sensor sensor = sensors.getDefaultSensor(type);
            // A missing sensor is skipped; without both, no rotation is ever published.
            if (sensor != null)
                sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sensors != null)
            sensors.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent evt) {
        if (evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            smooth(evt.values, gravity, haveGravity);
            haveGravity = true;
        } else if (evt.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            smooth(evt.values, geomagnetic, haveGeomagnetic);
            haveGeomagnetic = true;
        } else {
            return;
        }
        // A new array per event: ARData keeps the reference, so reusing one would change a matrix
        // readers already hold.
        float[] rotation = new float[9];
        // getRotationMatrix returns false when the readings give no orientation, for instance in
        // free fall; the previous matrix then stays.
        if (haveGravity && haveGeomagnetic
                && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
            ARData.setRotationMatrix(rotation);
    }

    private static void smooth(float[] in, float[] out, boolean started) {
        // The first reading is copied so the filter does not start from zero; after that each
        // value moves a fifth of the way, e.g. 10 towards 20 becomes 12.
        for (int i = 0; i < out.length; i++)
            out[i] = started ? out[i] + ALPHA * (in[i] - out[i]) : in[i];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

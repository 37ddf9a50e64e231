// Stand-in for the augmented-reality framework's Vector: a point of three floats (a marker's place on screen).
package com.jwetherell.augmented_reality.common;

public class Vector {
    private float x, y, z;

    public synchronized void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public synchronized void get(float[] array) {
        array[0] = x;
        array[1] = y;
        array[2] = z;
    }
}

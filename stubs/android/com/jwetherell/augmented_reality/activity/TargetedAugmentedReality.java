// Stand-in for the augmented-reality framework's TargetedAugmentedReality: the same plain marker list as AugmentedReality (no camera, so no reticle).
package com.jwetherell.augmented_reality.activity;

public class TargetedAugmentedReality extends AugmentedReality {
}

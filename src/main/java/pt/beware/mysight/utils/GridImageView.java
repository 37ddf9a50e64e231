package pt.beware.mysight.utils;

import android.content.Context;
import android.widget.ImageView;

/**
 * A cell of the gallery grid: the photo's thumbnail fills the cell, cropped to it.
 */
public class GridImageView extends ImageView {

    public GridImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }
}

/*
 * Inflates the discount_screen layout as a fixed view, with attachToRoot false so the fragment
 * manager attaches it; it reads no arguments and binds no data.
 */
package pt.beware.mysight.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renleren.common.utils.CodeUtils;

import pt.beware.mysight.MySightFragment;
import pt.beware.mysight.R;

public class DiscountFragment extends MySightFragment {
    private static final String TAG = CodeUtils.getTag(DiscountFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        LayoutInflater li = LayoutInflater.from(getActivity());

        return li.inflate(R.layout.discount_screen, container, false);
    }

}

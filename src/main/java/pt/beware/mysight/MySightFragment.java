/*
 * Fragment base that logs its creation and translates texts through Localization, either for a key
 * or for the current text of each given view.
 */
package pt.beware.mysight;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import pt.beware.common.Localization;

public class MySightFragment extends Fragment {

    private static final String TAG = CodeUtils.getTag(MySightFragment.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");
    }

    public String t(String key) {
        return Localization.t(key);
    }

    /**
     * Unlike MySightActivity.tt, this does not skip null views; a null element throws
     * NullPointerException.
     */
    public void t(TextView... views) {
        for (TextView view : views) {
            view.setText(Localization.t(String.valueOf(view.getText())));
        }
    }
}

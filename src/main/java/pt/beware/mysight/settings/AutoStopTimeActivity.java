/*
 * Lets the user pick one of three auto-stop values (30, 60 or 120), marks the pick with a visible
 * icon and stores it in UserPreferences. onCreate binds the three option rows and their icons,
 * attaches one click listener per row, then calls initStopTime to show the stored value. The
 * stored value is read only in initStopTime. The on-screen state and the stored value are both
 * changed only in checkOption, so the visible icon and the preference always change together.
 */
package pt.beware.mysight.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.UserPreferences;
import pt.beware.mysight.utils.Helper;

public class AutoStopTimeActivity extends MySightActivity {

        /**
         * One check icon per option row. After any checkOption call exactly one of them is
         * VISIBLE.
         */
        private ImageView first_icon;
        private ImageView second_icon;
        private ImageView third_icon;

        private LinearLayout first_option;
        private LinearLayout second_option;
        private LinearLayout third_option;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // The layout has to be set before the findViewById calls below, otherwise they
                // find nothing and return null.
                setContentView(R.layout.stop_time_activity);

                // Views
                first_option = (LinearLayout) findViewById(R.id.first_option);
                second_option = (LinearLayout) findViewById(R.id.second_option);
                third_option = (LinearLayout) findViewById(R.id.third_option);

                first_icon = (ImageView) findViewById(R.id.icon1);
                second_icon = (ImageView) findViewById(R.id.icon2);
                third_icon = (ImageView) findViewById(R.id.icon3);

                // Click listeners
                first_option.setOnClickListener(option1_action);
                second_option.setOnClickListener(option2_action);
                third_option.setOnClickListener(option3_action);

                // Runs last because checkOption reads the icon fields bound above.
                initStopTime();
        }

        @Override
        protected void onResume() {
                super.onResume();
                Helper.setScreenName(this, this, "Auto Stop Settings");
        }

        /**
         * Maps the stored value to a row number: 30 gives 1, 60 gives 2 and 120 gives 3. Any other
         * value, for example 45, falls to row 1. checkOption(1) then writes 30 back, so an
         * unlisted value is replaced with 30 as soon as this screen opens.
         */
        private void initStopTime() {

                int time = UserPreferences.getStopTime();
                switch (time)
                {
                        case 30:
                                checkOption(1);
                                break;
                        case 60:
                                checkOption(2);
                                break;
                        case 120:
                                checkOption(3);
                                break;
                        default:
                                checkOption(1);
                                break;
                }
        }

        /**
         * Row 1 stores 30 and row 2 stores 60. Every other number, not only 3, lands in the final
         * branch and stores 120. INVISIBLE is used instead of GONE, so hidden icons keep their
         * space and the rows do not shift.
         */
        private void checkOption(int num) {
                if (num == 1) {
                        first_icon.setVisibility(View.VISIBLE);
                        second_icon.setVisibility(View.INVISIBLE);
                        third_icon.setVisibility(View.INVISIBLE);

                        UserPreferences.setStopTime(30);

                } else if (num == 2) {
                        first_icon.setVisibility(View.INVISIBLE);
                        second_icon.setVisibility(View.VISIBLE);
                        third_icon.setVisibility(View.INVISIBLE);

                        UserPreferences.setStopTime(60);

                } else {
                        first_icon.setVisibility(View.INVISIBLE);
                        second_icon.setVisibility(View.INVISIBLE);
                        third_icon.setVisibility(View.VISIBLE);

                        UserPreferences.setStopTime(120);
                }
        }

        /**
         * The listener fields are assigned when the object is constructed, which happens before
         * onCreate runs, so they are non-null when onCreate attaches them.
         */
        private View.OnClickListener option1_action = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        checkOption(1);
                }
        };

        private View.OnClickListener option2_action = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        checkOption(2);
                }
        };

        private View.OnClickListener option3_action = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        checkOption(3);
                }
        };
}

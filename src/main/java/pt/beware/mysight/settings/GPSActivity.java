/*
 * Lets the user pick one of five GPS radius values (0, 10, 100, 1000 or 3000) and stores the pick
 * in UserPreferences. onCreate binds five option rows and five icons and gives each row a listener
 * that passes its row number to checkOption. It hands one label to tt, then calls initGPSSettings,
 * which turns the stored radius into a row number. The stored radius is read only in
 * initGPSSettings. The visible check icon and the stored radius are both changed only in
 * checkOption, so they cannot drift apart.
 */
package pt.beware.mysight.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.UserPreferences;
import pt.beware.mysight.utils.Helper;

public class GPSActivity extends MySightActivity {

        /**
         * Check icons for rows 1 to 5. Once checkOption has run, exactly one of them is VISIBLE.
         */
        private ImageView first_icon;
        private ImageView second_icon;
        private ImageView third_icon;
        private ImageView fourth_icon;
        private ImageView fifth_icon;

        private LinearLayout first_option;
        private LinearLayout second_option;
        private LinearLayout third_option;
        private LinearLayout fourth_option;
        private LinearLayout fifth_option;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // The layout must be inflated before the lookups below, otherwise findViewById
                // returns null.
                setContentView(R.layout.gps_activity);

                // Views
                first_option = (LinearLayout) findViewById(R.id.first_option);
                second_option = (LinearLayout) findViewById(R.id.second_option);
                third_option = (LinearLayout) findViewById(R.id.third_option);
                fourth_option = (LinearLayout) findViewById(R.id.fourth_option);
                fifth_option = (LinearLayout) findViewById(R.id.fifth_option);

                first_icon = (ImageView) findViewById(R.id.icon1);
                second_icon = (ImageView) findViewById(R.id.icon2);
                third_icon = (ImageView) findViewById(R.id.icon3);
                fourth_icon = (ImageView) findViewById(R.id.icon4);
                fifth_icon = (ImageView) findViewById(R.id.icon5);

                // Click listeners
                first_option.setOnClickListener(option1_action);
                second_option.setOnClickListener(option2_action);
                third_option.setOnClickListener(option3_action);
                fourth_option.setOnClickListener(option4_action);
                fifth_option.setOnClickListener(option5_action);
                
                // Fonts
		TextView[] fontedTextViews = new TextView[] { (TextView) findViewById(R.id.name1) };
		tt(fontedTextViews);

                // Called after the icons are bound, because checkOption writes to all five of
                // them.
                initGPSSettings();
        }

        @Override
        protected void onResume() {
                super.onResume();
                Helper.setScreenName(this, this, "GPS Settings");
        }

        /**
         * Maps the stored radius to a row number: 0 gives 1, 10 gives 2, 100 gives 3, 1000 gives 4
         * and 3000 gives 5. A value outside that set, for example 500, takes the default branch.
         * checkOption(1) then stores 0, so an unknown radius is reset to 0 whenever the screen
         * opens.
         */
        private void initGPSSettings() {

                int rad = UserPreferences.getGPSRadius();
                switch (rad)
                {
                        case 0:
                                checkOption(1);
                                break;
                        case 10:
                                checkOption(2);
                                break;
                        case 100:
                                checkOption(3);
                                break;
                        case 1000:
                                checkOption(4);
                                break;
                        case 3000:
                                checkOption(5);
                                break;
                        default:
                                checkOption(1);
                                break;
                }
        }

        /**
         * Rows 1 to 4 store 0, 10, 100 and 1000. The last branch catches 5 and any other number
         * and stores 3000. Each branch first sets all five icons, so an icon left over from an
         * earlier pick is always hidden.
         */
        private void checkOption(int num) {

                // The UI is updated before the preference is written, in every branch.
                if (num == 1) {
                        first_icon.setVisibility(View.VISIBLE);
                        second_icon.setVisibility(View.INVISIBLE);
                        third_icon.setVisibility(View.INVISIBLE);
                        fourth_icon.setVisibility(View.INVISIBLE);
                        fifth_icon.setVisibility(View.INVISIBLE);

                        UserPreferences.setGPSRadius(0);

                } else if (num == 2) {
                        first_icon.setVisibility(View.INVISIBLE);
                        second_icon.setVisibility(View.VISIBLE);
                        third_icon.setVisibility(View.INVISIBLE);
                        fourth_icon.setVisibility(View.INVISIBLE);
                        fifth_icon.setVisibility(View.INVISIBLE);

                        UserPreferences.setGPSRadius(10);

                } else if (num == 3) {
                        first_icon.setVisibility(View.INVISIBLE);
                        second_icon.setVisibility(View.INVISIBLE);
                        third_icon.setVisibility(View.VISIBLE);
                        fourth_icon.setVisibility(View.INVISIBLE);
                        fifth_icon.setVisibility(View.INVISIBLE);

                        UserPreferences.setGPSRadius(100);

                } else if (num == 4) {
                        first_icon.setVisibility(View.INVISIBLE);
                        second_icon.setVisibility(View.INVISIBLE);
                        third_icon.setVisibility(View.INVISIBLE);
                        fourth_icon.setVisibility(View.VISIBLE);
                        fifth_icon.setVisibility(View.INVISIBLE);

                        UserPreferences.setGPSRadius(1000);

                } else {
                        first_icon.setVisibility(View.INVISIBLE);
                        second_icon.setVisibility(View.INVISIBLE);
                        third_icon.setVisibility(View.INVISIBLE);
                        fourth_icon.setVisibility(View.INVISIBLE);
                        fifth_icon.setVisibility(View.VISIBLE);

                        UserPreferences.setGPSRadius(3000);
                }
        }

        /**
         * The listeners differ only in the row number they pass. A sixth row would need its own
         * icon, a listener and a branch in both checkOption and initGPSSettings.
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

        private View.OnClickListener option4_action = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        checkOption(4);
                }
        };

        private View.OnClickListener option5_action = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        checkOption(5);
                }
        };

}

/*
 * Picks one of two font families at application start and writes each choice into static typeface
 * fields held by the screens, adapters and widgets that draw text. Application.onCreate runs
 * before any activity is created, so these values are set before any screen is built. The exact
 * value of Config.CUSTOM_FONT chooses the branch. Each branch assigns the same set of fields,
 * except FindBusActivity.itemTypeface, which only the "RAMS" branch sets. The map balloon font
 * also depends on screen density.
 */
package pt.beware.mysight.app;

import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.widgets.NavBar;

import pt.beware.mysight.Config;
import pt.beware.mysight.MySightFlatTabActivity;
import pt.beware.mysight.RouteCoreGoogleMapBridge;
import pt.beware.mysight.TypeFaces;
import pt.beware.mysight.findbus.FindBusActivity;
import pt.beware.mysight.info.CircleTextDescription;
import pt.beware.mysight.info.DiscountsListFragment;
import pt.beware.mysight.info.InfoActivity;
import pt.beware.mysight.info.InfoPricesItem;
import pt.beware.mysight.info.RouteDescriptionFragment;
import pt.beware.mysight.routes.DiagramStop;
import pt.beware.mysight.routes.PoiListFragment;
import pt.beware.mysight.routes.PointActivity;
import pt.beware.mysight.routes.PointDescriptionFragment;
import pt.beware.mysight.routes.RouteListAdapter;
import pt.beware.mysight.settings.LanguageActivity;
import pt.beware.mysight.settings.SettingsBaseActivity;
import pt.beware.mysight.utils.GalleryWithStuff;

public class MySightApp extends BaseMySightApp
{
    @Override
    public void onCreate()
    {
        // Runs the base application's startup before any typeface field is assigned.
        super.onCreate();


        // Only the exact, case-sensitive string "RAMS" selects this branch, and any other value
        // falls to the else branch; Config.CUSTOM_FONT must not be null, because equals is called
        // on it.
        if (Config.CUSTOM_FONT.equals("RAMS")) {
            Home.BOLD_TYPEFACE = TypeFaces.rams_bold;
            Home.MEDIUM_TYPEFACE = TypeFaces.rams;
            MySightFlatTabActivity.TAB_BAR_TYPEFACE = TypeFaces.rams;
            DiscountsListFragment.TYPE_FACE_NAME = TypeFaces.rams;
            BaseSplashScreen.LANGUAGE_CHOOSER_TYPEFACE = TypeFaces.rams_black;

            CircleTextDescription.textFont = TypeFaces.rams_bold;
            CircleTextDescription.descriptionFont = TypeFaces.rams;
            CircleTextDescription.circleFont = TypeFaces.rams_bold;

            GalleryWithStuff.NUMBER_TYPEFACE = TypeFaces.rams;
            GalleryWithStuff.TITLE_TYPEFACE = TypeFaces.rams_bold;

            // NavBar and FindBusActivity receive the value TypeFaceManager.getTypeFace returns for
            // a TypeFaces constant, while every other field here takes the constant itself.
            NavBar.setDefaultTypeface(TypeFaceManager.getTypeFace(TypeFaces.rams_bold));

            // The else branch never assigns this field, so under the other font family it keeps
            // whatever value it already had.
            FindBusActivity.itemTypeface = TypeFaceManager.getTypeFace(TypeFaces.rams);

            LanguageActivity.LANGUAGE_TYPEFACE = TypeFaces.rams_bold;
            SettingsBaseActivity.TYPEFACE = TypeFaces.rams_bold;
            SettingsBaseActivity.TYPEFACE_NORMAL = TypeFaces.rams;
            RouteListAdapter.NAME_TYPEFACE = TypeFaces.rams_black;
            RouteListAdapter.OTHER_TYPEFACE = TypeFaces.rams;
            PointDescriptionFragment.TYPEFACE = TypeFaces.rams;
            PointActivity.TYPEFACE = TypeFaces.rams;
            PoiListFragment.TYPEFACE = TypeFaces.rams;
            PoiListFragment.TITLE_TYPEFACE = TypeFaces.rams_bold;
            // The route diagram stop names use roboto in this branch rather than a rams face.
            DiagramStop.NAME_TYPEFACE = TypeFaces.roboto;
            RouteDescriptionFragment.TYPEFACE = TypeFaces.rams;
            InfoPricesItem.TYPEFACE = TypeFaces.rams_bold;
            InfoActivity.TYPEFACE = TypeFaces.rams_bold;
            InfoActivity.TYPEFACE_CURRENCY = TypeFaces.rams;

            // The exact comparison with 1f gives the regular face only on screens whose density is
            // exactly 1.0, and the light face on every other density; for example, density 2.0
            // selects rams_lt.
            RouteCoreGoogleMapBridge.BALLOON_TYPEFACE = getResources().getDisplayMetrics().density == 1f? TypeFaces.rams: TypeFaces.rams_lt;
        } else {
            Home.BOLD_TYPEFACE = TypeFaces.OmnesBold;
            Home.MEDIUM_TYPEFACE = TypeFaces.OmnesMedium;
            MySightFlatTabActivity.TAB_BAR_TYPEFACE = TypeFaces.OmnesMedium;
            DiscountsListFragment.TYPE_FACE_NAME = TypeFaces.OmnesMedium;
            BaseSplashScreen.LANGUAGE_CHOOSER_TYPEFACE = TypeFaces.OmnesBlack;

            CircleTextDescription.textFont = TypeFaces.OmnesBold;
            CircleTextDescription.descriptionFont = TypeFaces.Omnes;
            CircleTextDescription.circleFont = TypeFaces.OmnesSemibold;

            GalleryWithStuff.NUMBER_TYPEFACE = TypeFaces.Omnes;
            GalleryWithStuff.TITLE_TYPEFACE = TypeFaces.OmnesSemibold;

            NavBar.setDefaultTypeface(TypeFaceManager.getTypeFace(TypeFaces.OmnesBold));

            LanguageActivity.LANGUAGE_TYPEFACE = TypeFaces.OmnesBold;
            SettingsBaseActivity.TYPEFACE = TypeFaces.OmnesBold;
            SettingsBaseActivity.TYPEFACE_NORMAL = TypeFaces.Omnes;
            RouteListAdapter.NAME_TYPEFACE = TypeFaces.OmnesBlack;
            RouteListAdapter.OTHER_TYPEFACE = TypeFaces.OmnesMedium;
            PointDescriptionFragment.TYPEFACE = TypeFaces.Omnes;
            PointActivity.TYPEFACE = TypeFaces.OmnesMedium;
            PoiListFragment.TYPEFACE = TypeFaces.Omnes;
            PoiListFragment.TITLE_TYPEFACE = TypeFaces.OmnesSemibold;
            DiagramStop.NAME_TYPEFACE = TypeFaces.OmnesMedium;
            RouteDescriptionFragment.TYPEFACE = TypeFaces.Omnes;
            InfoPricesItem.TYPEFACE = TypeFaces.OmnesBold;
            InfoActivity.TYPEFACE = TypeFaces.OmnesBold;
            InfoActivity.TYPEFACE_CURRENCY = TypeFaces.OmnesMedium;

            // Uses the same density rule as the RAMS branch: density 1.0 gets Omnes, and any other
            // density, such as 1.5 or 3.0, gets OmnesLight.
            RouteCoreGoogleMapBridge.BALLOON_TYPEFACE = getResources().getDisplayMetrics().density == 1f? TypeFaces.Omnes: TypeFaces.OmnesLight;
        }


    }

}

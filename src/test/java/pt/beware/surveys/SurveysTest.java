package pt.beware.surveys;

import android.app.AlertDialog;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.BlockedSurvey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.utils.SurveysManager;
import stubs.server.surveys.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pt.beware.surveys.SurveyDriver.*;

/** Job 28: surveys offered, answered and submitted against the survey server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SurveysTest {

    /**
     * Three pages: a 3-option choice (mandatory), a 1-10 list, a text; a choice of values
     * (mandatory), yes/no; a date, 5 options.
     */
    private static final String TOUR = "<survey>"
            + "<group name='Your tour' description='How did it go?' showName='1'>"
            + "<question name='How was the tour?'><answer id='11' type='1' mandatory='1'><value id='111'/></answer></question>"
            + "<question name='Rate the guide'><answer id='12' type='3'><value id='121'/></answer></question>"
            + "<question name='Comments'><answer id='13' type='7'><value id='131'/></answer></question>"
            + "</group><group name='Next time' showName='1'>"
            + "<question name='Which tour?'><answer id='21' type='8' mandatory='1'>"
            + "<value id='211' text='City'/><value id='212' text='Night'/></answer></question>"
            + "<question name='Would you come back?'><answer id='22' type='4'><value id='221'/></answer></question>"
            + "</group><group name='You'>"
            + "<question name='Date of the visit'><answer id='31' type='13'><value id='311'/></answer></question>"
            + "<question name='Overall'><answer id='32' type='2'><value id='321'/></answer></question>"
            + "</group></survey>";

    private ActivityController<SurveysActivity2> screen;

    @Before
    public void setUp() throws Exception {
        start();
        server.addSurvey(5, "Tour survey", TOUR);
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        stop();
    }

    @Test
    public void offeredSurveyOpensItsPagesAndItsAnswersReachTheServer() {
        assertTrue(prepare());
        SurveyItem item = offer();
        assertEquals("Tour survey", item.getName());

        screen = yes(item);
        SurveysActivity2 activity = screen.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.survey_pager);
        assertEquals(3, pager.getAdapter().getCount());
        settle();
        View first = page(activity, 0);
        views(first, RadioButton.class).get(1).performClick();
        views(first, Spinner.class).get(0).setSelection(3);
        views(first, EditText.class).get(0).setText("Great guide, thanks");
        settle();

        // the page built again shows what was stored
        pager.setCurrentItem(2, false);
        settle();
        assertNull(page(activity, 0));
        pager.setCurrentItem(0, false);
        settle();
        assertEquals("3", views(page(activity, 0), Spinner.class).get(0).getSelectedItem());

        // a mandatory answer not given: marked red, nothing sent
        pager.setCurrentItem(2, false);
        settle();
        activity.findViewById(R.id.survey_submit_bt).performClick();
        settle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Color.RED, label(page(activity, 1), "1 Which tour?").getCurrentTextColor());
        assertTrue(Data.getInstance().getURLResponses().isEmpty());

        views(page(activity, 1), RadioButton.class).stream()
                .filter(b -> "Night".equals(b.getText().toString())).findFirst().get().performClick();
        submit(activity);
        waitFor("the answers", () -> server.getSubmissions().size() == 1);
        SurveyServer.Submission sent = server.getSubmissions().get(0);
        assertEquals("5", sent.fields.get("IDSurvey"));
        assertEquals("YOUR_SURVEY_CUSTOMER_ID", sent.fields.get("IDCustomer"));
        assertEquals("1", sent.answer(11, 111)[2]);
        assertEquals("2", sent.answer(12, 121)[2]);
        assertEquals("Great guide, thanks", sent.answer(13, 131)[4]);
        assertEquals("0", sent.answer(21, 211)[3]);
        assertEquals("1", sent.answer(21, 212)[3]);
        assertEquals("-1", sent.answer(32, 321)[2]);
        waitFor("the thanks", () -> "Thanks!".equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        assertTrue(Data.getInstance().getURLResponses().isEmpty());

        // answered: not offered again
        assertTrue(prepare());
        assertNull(infoRow());
    }

    @Test
    public void answersKeptWhileTheServerIsDownAreSentAtTheNextPrepare() {
        assertTrue(prepare());
        screen = yes(offer());
        SurveysActivity2 activity = screen.get();
        settle();
        views(page(activity, 0), RadioButton.class).get(0).performClick();
        views(page(activity, 1), RadioButton.class).get(0).performClick();
        ((ViewPager) activity.findViewById(R.id.survey_pager)).setCurrentItem(2, false);
        settle();
        server.setDown(true);
        submit(activity);
        waitFor("the error", () -> "Survey saved but not sent".equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        assertEquals(1, Data.getInstance().getURLResponses().size());

        server.setDown(false);
        assertTrue(prepare());
        waitFor("the kept answers", () -> server.getSubmissions().size() == 1
                && Data.getInstance().getURLResponses().isEmpty());
        assertEquals("0", server.getSubmissions().get(0).answer(11, 111)[2]);
    }

    @Test
    public void screenBuiltAgainKeepsItsPagesAndAnswers() {
        assertTrue(prepare());
        screen = yes(offer());
        settle();
        views(page(screen.get(), 0), RadioButton.class).get(2).performClick();
        views(page(screen.get(), 1), RadioButton.class).get(0).performClick();

        screen.recreate();
        settle();
        assertNotNull(label(page(screen.get(), 1), "Next time"));
        ((ViewPager) screen.get().findViewById(R.id.survey_pager)).setCurrentItem(2, false);
        settle();
        submit(screen.get());
        waitFor("the answers", () -> server.getSubmissions().size() == 1);
        assertEquals("2", server.getSubmissions().get(0).answer(11, 111)[2]);
        assertEquals("1", server.getSubmissions().get(0).answer(21, 211)[3]);
    }

    @Test
    public void noBlocksForeverAndLaterForTheDay() {
        server.addSurvey(6, "Bus survey", TOUR);
        assertTrue(prepare());
        SurveyItem tour = offer();
        later(tour);
        SurveyItem bus = offer();
        assertEquals("Bus survey", bus.getName());
        no(bus);
        assertNull(offer());
        assertTrue(prepare());
        assertNull(offer());

        // the Info row lifts "later" only
        assertEquals(tour.getId(), infoRow().getId());
        later(tour);
        assertNull(offer());

        // a "later" of yesterday has run out
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.HOUR_OF_DAY, -25);
        new BlockedSurvey(tour.getId(), yesterday, false, false).save();
        assertTrue(prepare());
        assertEquals(tour.getId(), offer().getId());
        assertEquals(1, SurveysManager.getSurveyItems().size());
    }

    private static void submit(SurveysActivity2 activity) {
        activity.findViewById(R.id.survey_submit_bt).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Submit the survey?", message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String message(AlertDialog dialog) {
        if (dialog == null || !dialog.isShowing()) return null;
        TextView text = (TextView) dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    private static TextView label(View page, String start) {
        for (TextView label : views(page, TextView.class)) {
            if (label.getText().toString().startsWith(start)) return label;
        }
        throw new AssertionError("no label " + start);
    }
}

/*
 * Runs the app under Robolectric with a new AppHost and new servers for each test, clearing the
 * survey library's singletons first so no state carries over from another test. Each test reaches
 * the Info screen through toInfo, then offers, answers, submits or blocks surveys, reading dialog
 * text with message, survey pages with page and their child views with views and label. Sent
 * answers are read back from the survey server's record by answer id and value id, and Data's list
 * of unsent responses shows whether answers are still waiting to be sent.
 */
package pt.beware.surveys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bolts.Task;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import pt.beware.mysight.AppHost;
import pt.beware.mysight.StandInServers;
import pt.beware.mysight.app.SurveySetup;
import pt.beware.mysight.info.InfoActivity;
import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.BlockedSurvey;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.utils.SurveysManager;
import stubs.server.surveys.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * From the Info screen's Surveys row: the surveys prepared at the app's start are offered,
 * answered and submitted against the survey server stand-in, which serves its tour survey
 * (stubs/server/surveys/tour_survey.xml: three pages, an answer of each type).
 */
@RunWith(RobolectricTestRunner.class)
public class SurveysTest {

    /**
     * Start of the offer dialog's text; the survey's name and a question mark follow it.
     */
    private static final String OFFER = "Would you like to answer a short survey? ";

    /**
     * Created after newProcess in setUp and stopped in tearDown.
     */
    private StandInServers servers;
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // The survey singletons are cleared before anything runs, so the app launched by the test
        // builds its survey state again.
        newProcess();
        servers = new StandInServers();
    }

    /** The survey library as in a new process: no state kept from another test or start. */
    private static void newProcess() throws Exception {
        // Sets the static instance field of both SurveysManager and Data to null by reflection;
        // tests call this again before host.launch to model a restart.
        for (Class<?> type : new Class<?>[]{SurveysManager.class, Data.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void theInfoRowOffersTheSurveyWhoseAnswersReachTheServer() throws Exception {
        toInfo();
        host.click("Surveys");
        assertEquals(OFFER + "Tour survey?", message());
        host.press("Yes");
        SurveysActivity2 screen = (SurveysActivity2) host.current();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.survey_pager);
        assertEquals(3, pager.getAdapter().getCount());
        View first = page(screen, 0);
        // The choices made on page one reach the server as answers 11 to 14, checked after the
        // submission.
        views(first, RadioButton.class).get(1).performClick();
        views(first, Spinner.class).get(0).setSelection(3);
        views(first, Spinner.class).get(1).setSelection(5);
        views(first, EditText.class).get(0).setText("Great guide, thanks");
        host.settle();

        // the page built again shows what was stored
        pager.setCurrentItem(2, false);
        // Showing page three drops page one's view, as the null below shows, so returning to page
        // one rebuilds it from the stored answers.
        host.settle();
        assertNull(page(screen, 0));
        pager.setCurrentItem(0, false);
        host.settle();
        // The spinner items are strings; the ones selected above, positions 3 and 5, read 3 and 5.
        assertEquals("3", views(page(screen, 0), Spinner.class).get(0).getSelectedItem());
        assertEquals("5", views(page(screen, 0), Spinner.class).get(1).getSelectedItem());

        // a mandatory answer not given: marked red, nothing sent
        host.click("survey_forward_bt");
        // Two forward presses reach the last page, where the date field gets today's date from its
        // picker before the submit.
        host.click("survey_forward_bt");
        host.click("date");
        host.press("OK");
        host.click("survey_submit_bt");
        // A submit with page two's mandatory question unanswered moves the pager back to page two,
        // index 1, colours that question's label red and queues nothing.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Color.RED, label(page(screen, 1), "1 Which tour?").getCurrentTextColor());
        assertTrue(Data.getInstance().getURLResponses().isEmpty());

        // Answers page two, including the question left unanswered above.
        host.click("Night");
        host.click("The web");
        views(page(screen, 1), EditText.class).get(0).setText("ana@example.com");
        host.click("survey_forward_bt");
        submit();
        // The submission arrives asynchronously, so the test polls until there is one.
        host.await("the answers", () -> servers.surveys.getSubmissions().size() == 1);
        SurveyServer.Submission sent = servers.surveys.getSubmissions().get(0);
        // The survey id is the served tour survey's 5; in each answer row the test reads index 2
        // for a selected position, 3 for a 0 or 1 tick and 4 for typed text.
        assertEquals("5", sent.fields.get("IDSurvey"));
        assertEquals("YOUR_SURVEY_CUSTOMER_ID", sent.fields.get("IDCustomer"));
        assertEquals("1", sent.answer(11, 111)[2]);
        assertEquals("2", sent.answer(12, 121)[2]);
        assertEquals("4", sent.answer(14, 141)[2]);
        assertEquals("Great guide, thanks", sent.answer(13, 131)[4]);
        assertEquals("0", sent.answer(21, 211)[3]);
        assertEquals("1", sent.answer(21, 212)[3]);
        assertEquals("1", sent.answer(23, 232)[3]);
        assertEquals("ana@example.com", sent.answer(24, 241)[4]);
        // The date picked on the last page is today's, sent as dd-MM-yyyy.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Calendar.getInstance().getTime()),
                sent.answer(31, 311)[4]);
        // Question 32 was never answered, and its value reads -1.
        assertEquals("-1", sent.answer(32, 321)[2]);
        host.await("the thanks", () -> "Thank you for your answers!".equals(message()));
        // After a successful send, no response is left waiting in Data.
        assertTrue(Data.getInstance().getURLResponses().isEmpty());

        // answered: not offered again
        host.press("OK");
        assertTrue(host.current() instanceof InfoActivity);
        host.click("Surveys");
        // The only offered survey has been answered, so the row opens no dialog.
        assertNull(host.dialog());
    }

    @Test
    public void answersOutliveTheScreenBuiltAgainAndTheServerDownToBeSentAtTheNextStart() throws Exception {
        toInfo();
        host.click("Surveys");
        host.press("Yes");
        // Third radio button on page one and City on page two; both must survive the recreate
        // below.
        views(page((SurveysActivity2) host.current(), 0), RadioButton.class).get(2).performClick();
        host.click("City");

        host.recreate();
        SurveysActivity2 screen = (SurveysActivity2) host.current();
        // label throws when no TextView starts with the text, so this checks that page two's view
        // was built again after the recreate.
        assertNotNull(label(page(screen, 1), "Next time"));
        host.click("survey_forward_bt");
        host.click("survey_forward_bt");
        // With the server down, the submission fails: the error message shows and the answers stay
        // queued in Data as one entry.
        servers.surveys.setDown(true);
        submit();
        host.await("the error", () -> SurveysManager.getConfig().getThanks_msg_error().equals(message()));
        assertEquals(1, Data.getInstance().getURLResponses().size());
        host.press("OK");

        servers.surveys.setDown(false);
        // A modelled restart: cleared singletons and a new launch send the queued answers, after
        // which the queue is empty.
        newProcess();
        host.launch();
        host.await("the kept answers", () -> servers.surveys.getSubmissions().size() == 1
                && Data.getInstance().getURLResponses().isEmpty());
        // The third radio button is sent as 2 and City's tick as 1.
        assertEquals("2", servers.surveys.getSubmissions().get(0).answer(11, 111)[2]);
        assertEquals("1", servers.surveys.getSubmissions().get(0).answer(21, 211)[3]);
    }

    @Test
    public void laterHidesTheSurveyForTheDayAndNoForGood() throws Exception {
        // A second survey, id 6, with one group, one question and one answer, served alongside the
        // tour survey.
        servers.surveys.addSurvey(6, "Bus survey", "<survey><group name='Bus'><question name='On time?'>"
                + "<answer id='41' type='4'><value id='411'/></answer></question></group></survey>");
        toInfo();
        host.click("Surveys");
        assertEquals(OFFER + "Tour survey?", message());
        // Later blocks survey 5 through a stored block record, checked through SurveysManager.
        host.press("Later");
        assertTrue(SurveysManager.isSurveyBlocked(Data.getInstance().getSurveyItem(5)));

        // the row lifts "later" only
        host.click("Surveys");
        // The row offers the blocked tour survey again; No refuses it, and the next tap offers
        // survey 6.
        assertEquals(OFFER + "Tour survey?", message());
        host.press("No");
        host.click("Surveys");
        assertEquals(OFFER + "Bus survey?", message());
        host.press("Later");

        // the next start leaves the refused survey out and keeps the day's "later"
        newProcess();
        // After the restart only survey 6 is listed, the refused one left out, and it is still
        // blocked by today's Later.
        host.launch();
        host.await("the survey list", () -> SurveysManager.getSurveyItems().size() == 1);
        SurveyItem bus = SurveysManager.getSurveyItems().get(0);
        assertEquals(6, bus.getId());
        assertTrue(SurveysManager.isSurveyBlocked(bus));
        // a "later" of yesterday has run out
        Calendar yesterday = Calendar.getInstance();
        // Twenty-five hours back puts the saved Later on an earlier day, which no longer blocks
        // survey 6.
        yesterday.add(Calendar.HOUR_OF_DAY, -25);
        new BlockedSurvey(6, yesterday, false, false).save();
        assertFalse(SurveysManager.isSurveyBlocked(bus));
    }

    @Test
    public void aFailedSurveyUpdateEndsTheTaskAndIsTriedAgain() throws Exception {
        toInfo();
        // With the server down, the update task still completes, but faulted.
        servers.surveys.setDown(true);
        Task<ArrayList<Survey>> task = SurveySetup.prepareSurveysTask();
        host.await("the update", task::isCompleted);
        assertTrue(task.isFaulted());
        // After the failed update, showing surveys offers nothing; once the server is back, the
        // same call fetches the surveys again and the offer appears.
        SurveySetup.prepareAndShowSurveys(host.current());
        host.settle();
        assertNull(host.dialog());
        servers.surveys.setDown(false);
        SurveySetup.prepareAndShowSurveys(host.current());
        host.await("the offer", () -> (OFFER + "Tour survey?").equals(message()));
    }

    @Test
    public void aSurveyNotFetchedClosesItsScreenAndPickedDateAndTimeOutliveTheScreenBuiltAgain() throws Exception {
        toInfo();
        host.click("Surveys");
        // The server goes down after the offer but before Yes, so the survey screen cannot fetch
        // its survey and closes back to Info.
        servers.surveys.setDown(true);
        host.press("Yes");
        host.await("the screen closed", () -> host.current() instanceof InfoActivity);
        servers.surveys.setDown(false);
        host.click("Surveys");
        host.press("Yes");
        host.click("survey_forward_bt");
        host.click("survey_forward_bt");

        // each picker open while the screen is built again (a rotation), then used
        host.click("date");
        // The screen is recreated while the date picker is open, and OK on the rebuilt picker must
        // still fill the date field.
        host.recreate();
        host.press("OK");
        SurveysActivity2 screen = (SurveysActivity2) host.current();
        // The second text field on the last page opens the time picker, which is also recreated
        // before OK.
        views(page(screen, 2), EditText.class).get(1).performClick();
        host.recreate();
        host.press("OK");
        screen = (SurveysActivity2) host.current();
        // the page built again shows what was picked
        ViewPager pager = (ViewPager) screen.findViewById(R.id.survey_pager);
        pager.setCurrentItem(0, false);
        host.settle();
        // Leaving for page one drops the last page's view, so its return shows the stored values:
        // today's date and a time of two-digit hours and minutes.
        assertNull(page(screen, 2));
        pager.setCurrentItem(2, false);
        host.settle();
        List<EditText> fields = views(page(screen, 2), EditText.class);
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Calendar.getInstance().getTime()),
                fields.get(0).getText().toString());
        assertTrue(fields.get(1).getText().toString().matches("\\d\\d:\\d\\d"));
    }

    /**
     * From the launcher to the Info screen. The first test of the process gets the first run
     * (language, sync, audio offer); the app's statics keep later tests past it.
     */
    private void toInfo() throws Exception {
        // Only on the first run does launch show the language choice, detected by its English row;
        // English picks the language and No declines the audio offer that follows.
        host.launch();
        if (host.texts().contains("English")) {
            host.click("English");
            host.await("the audio offer", () -> host.texts().contains("No"));
            host.press("No");
        }
        host.click("info_img");
    }

    /**
     * Opens the send confirmation, checks its text and confirms.
     */
    private void submit() {
        host.click("survey_submit_bt");
        assertEquals("Send your answers?", message());
        host.press("Send");
    }

    /** The open dialog's message, or null. */
    private String message() {
        // Only an AlertDialog's android.R.id.message is read; no dialog, another kind of dialog or
        // a missing message view gives null.
        Dialog dialog = host.dialog();
        TextView text = dialog instanceof AlertDialog ? (TextView) dialog.findViewById(android.R.id.message) : null;
        return text == null ? null : text.getText().toString();
    }

    /** The view of the survey's page (0-based), or null while it has none. */
    private static View page(SurveysActivity2 screen, int index) {
        // The page fragment is found by a tag built from the pager id and the page index, so page
        // three uses index 2; a missing fragment or view gives null.
        View pager = screen.findViewById(R.id.survey_pager);
        GroupPage page = (GroupPage) screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + index);
        return page == null ? null : page.getView();
    }

    /**
     * Every view of the type in depth-first order, the root included; get(0) and get(1) in the
     * tests index into this order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * First TextView whose text starts with the given text; the test fails when none does.
     */
    private static TextView label(View page, String start) {
        for (TextView label : views(page, TextView.class)) {
            if (label.getText().toString().startsWith(start)) return label;
        }
        throw new AssertionError("no label " + start);
    }
}

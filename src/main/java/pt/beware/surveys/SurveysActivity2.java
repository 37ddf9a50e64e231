/*
 * onCreate styles the navigation, submit and cancel buttons from SurveysManager's config and
 * registers with the EventBus. It then gets the survey either by download or from stored Data, and
 * show() builds the pager and the button states. Submitting runs checkAndSubmit, which checks
 * mandatory answers across every group and marks them on the pages, then asks for confirmation and
 * calls submit(). submit() saves and sends the answers and waits for an SMSubmitMessage, which
 * closes the progress dialog and shows the result before the screen finishes.
 */
package pt.beware.surveys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.Answer;
import pt.beware.surveys.domain.Group;
import pt.beware.surveys.domain.Question;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.domain.UrlResponse;
import pt.beware.surveys.domain.Value;
import pt.beware.surveys.messages.SMSubmitMessage;
import pt.beware.surveys.misc.TextConfig;
import pt.beware.surveys.utils.SurveysManager;

/**
 * Shows a survey, one GroupPage per group, and submits its answers: they are kept as a
 * UrlResponse and sent, or sent again at the next prepare when the server cannot be reached.
 * Extras: "surveyitemid" (int), "need_download" (fetch the content first).
 */
public class SurveysActivity2 extends FragmentActivity {

    private SurveyConfig config;
    private SurveyItem item;
    private Survey survey;
    private ViewPager pager;
    private Button back, forward, submit;
    /**
     * Non-null only between submit() and the SMSubmitMessage that answers it.
     */
    private ProgressDialog sending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.surveys_activity2);
        config = SurveysManager.getConfig();
        // Without the extra the id is 0.
        item = Data.getInstance().getSurveyItem(getIntent().getIntExtra("surveyitemid", 0));
        pager = (ViewPager) findViewById(R.id.survey_pager);
        // Back moves the pager one page down, forward one page up.
        back = navButton(R.id.survey_back_bt, config.getGroupBackBtBackgroundType(),
                config.getGroupBackBtImageResource(), -1);
        forward = navButton(R.id.survey_forward_bt, config.getGroupForwardBtBackgroundType(),
                config.getGroupForwardBtImageResource(), 1);
        submit = (Button) findViewById(R.id.survey_submit_bt);
        submit.setText(config.getSubmitBtText());
        submit.setTextColor(config.getSubmitBtTextColor());
        submit.setBackgroundColor(config.getSubmitBtBackgroundColor());
        submit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { checkAndSubmit(); }
        });
        Button cancel = (Button) findViewById(R.id.survey_cancel_bt);
        cancel.setText(config.getCancelBtText());
        // The cancel button shows only for BOTTOM_BT, and it just closes the screen.
        cancel.setVisibility(config.getCloseStyle() == SurveyConfig.CLOSE_STYLE.BOTTOM_BT ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        // Registered before any download or send starts, so the result message cannot arrive
        // unheard; onDestroy unregisters.
        EventBus.getDefault().register(this);

        // a re-created screen keeps the content and answers already stored
        if (savedInstanceState == null && getIntent().getBooleanExtra("need_download", false)) {
            // The callback may come after the user has left; show() then just finishes.
            SurveysManager.getSurvey(item, new SurveysManager.RunnableWithSurvey() {
                @Override public void run(Survey survey) { show(survey); }
            });
        } else {
            // A survey missing from Data arrives as null, and show() closes the screen.
            show(Data.getInstance().getSurveyByID(item.getId()));
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // A progress dialog still open when the screen is destroyed is dismissed with it.
        if (sending != null) sending.dismiss();
        super.onDestroy();
    }

    /**
     * Null until show() has run.
     */
    public Survey getSurvey() {
        return survey;
    }

    /**
     * IMAGE replaces the text with the drawable; other types keep the layout's look. ViewPager
     * clamps the target, so back on the first page stays there.
     */
    private Button navButton(int id, SurveyConfig.BackgroundType type, int image, final int step) {
        Button button = (Button) findViewById(id);
        if (type == SurveyConfig.BackgroundType.IMAGE) {
            button.setText("");
            button.setBackgroundResource(image);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pager.setCurrentItem(pager.getCurrentItem() + step); }
        });
        return button;
    }

    private void show(Survey survey) {
        if (survey == null || isFinishing()) {
            finish();
            return;
        }
        this.survey = survey;
        findViewById(R.id.survey_progress).setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.survey_title);
        TextConfig text = config.getSurveyTitleConfig();
        title.setText(survey.getName());
        // Color.parseColor throws for a colour it cannot read, such as one missing its '#'.
        title.setTextColor(Color.parseColor(text.getColor()));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, text.getSize());
        title.setTypeface(null, text.isBold() ? Typeface.BOLD : Typeface.NORMAL);
        final int pages = survey.getGroups().size();
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            // Groups are numbered from 1: page 0 shows GroupPage(1).
            @Override public Fragment getItem(int position) { return new GroupPage(position + 1); }
            @Override public int getCount() { return pages; }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) { showButtons(position, pages); }
        });
        // The listener fires only on later changes, so the first page's buttons are set here.
        showButtons(pager.getCurrentItem(), pages);
    }

    private void showButtons(int page, int pages) {
        // With 3 pages, page 0 hides back (keeping its space) and shows forward, while page 2
        // shows back and submit only. With no groups, submit never shows.
        back.setVisibility(page > 0 ? View.VISIBLE : View.INVISIBLE);
        forward.setVisibility(page < pages - 1 ? View.VISIBLE : View.GONE);
        submit.setVisibility(page == pages - 1 ? View.VISIBLE : View.GONE);
    }

    private List<GroupPage> pages() {
        List<GroupPage> pages = new ArrayList<GroupPage>();
        // Only pages the fragment manager holds are returned; instanceof also drops any null
        // entries in its list.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GroupPage) pages.add((GroupPage) fragment);
        }
        return pages;
    }

    /** Marks the mandatory answers not given and shows the first page holding one, or asks to submit. */
    private void checkAndSubmit() {
        // The check walks all groups in the survey, not just the pages held, so a gap on an
        // unvisited page is caught too; firstPage is the index of the first group with a gap.
        ArrayList<Integer> missing = new ArrayList<Integer>();
        int firstPage = -1;
        List<Group> groups = survey.getGroups();
        for (int i = 0; i < groups.size(); i++) {
            for (Question question : groups.get(i).getQuestions()) {
                for (Answer answer : question.getAnswers()) {
                    if (answer.isMandatory() && !isAnswered(answer)) {
                        missing.add(answer.getAnswerID());
                        if (firstPage < 0) firstPage = i;
                    }
                }
            }
        }
        if (firstPage >= 0) pager.setCurrentItem(firstPage, false);
        for (GroupPage page : pages()) {
            // Every held page is reset first, and makeRed gets the missing ids only when something
            // is missing.
            page.makeBlack();
            if (firstPage >= 0) page.makeRed(missing);
        }
        // Nothing is submitted while a mandatory answer is missing.
        if (firstPage >= 0) return;

        new AlertDialog.Builder(this)
                .setMessage(config.getSubmitConfirmationMessage())
                .setPositiveButton(config.getSubmitConfirmationMessageYes(), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) { submit(); }
                })
                .setNegativeButton(config.getSubmitConfirmationMessageNo(), null)
                .show();
    }

    /** As GroupPage stores them: a choice from 0 up, a checked value, or a text. */
    private static boolean isAnswered(Answer answer) {
        // One value counting as answered is enough; an answer with no values is never answered.
        boolean answered = false;
        for (Value value : answer.getValues()) {
            switch (answer.getAnswerType()) {
                case 1: case 2: case 3: case 4: case 11:
                    // A choice of -1 counts as not given, and 0 or above as given.
                    answered |= value.getIntValue() >= 0;
                    break;
                case 8: case 9:
                    answered |= value.isBoolAnswer();
                    break;
                default:
                    answered |= !value.getStringAnswer().isEmpty();
            }
        }
        return answered;
    }

    /**
     * Keeps the answers as a request relative to the base URL, marks the survey answered and sends:
     * ?Request=[surveyanswer=true;...;IDSurvey=ID;...;Answers=[answerID:valueID:intValue:0|1:text,...]]
     * with each text URL-encoded.
     */
    private void submit() {
        // Every value of every answer is sent, answered or not.
        StringBuilder answers = new StringBuilder();
        for (Group group : survey.getGroups()) {
            for (Question question : group.getQuestions()) {
                for (Answer answer : question.getAnswers()) {
                    for (Value value : answer.getValues()) {
                        if (answers.length() > 0) answers.append(',');
                        // Answer 12, value 3, int 0, checked, text "a b" gives 12:3:0:1:a%20b.
                        // Uri.encode also escapes ':' and ',', so a text cannot break the list.
                        answers.append(answer.getAnswerID()).append(':').append(value.getValueID())
                                .append(':').append(value.getIntValue())
                                .append(':').append(value.isBoolAnswer() ? 1 : 0)
                                .append(':').append(Uri.encode(value.getStringAnswer()));
                    }
                }
            }
        }
        // Saved before sending, so the answers outlive a failed send.
        new UrlResponse("?Request=[surveyanswer=true;IDCustomer=" + config.getIDCustomer()
                + ";IDValidation=" + config.getIDValidation() + ";IDSurvey=" + item.getId()
                + ";IDAsset=" + config.getIDAsset() + ";Date=" + config.getDate()
                + ";APPVersion=" + config.getAppVersion() + ";Answers=[" + answers + "]]").save();
        SurveysManager.completeSurvey(item);
        // Indeterminate and not cancelable; it stays until the SMSubmitMessage arrives.
        sending = ProgressDialog.show(this, null, config.getThanks_msg(), true);
        SurveysManager.sendSurveys();
    }

    public void onEventMainThread(SMSubmitMessage message) {
        // Ignored when no submit from this screen is pending or the screen is closing.
        if (sending == null || isFinishing()) return;
        sending.dismiss();
        // Cleared so that a second message is ignored.
        sending = null;
        // The result dialog cannot be cancelled; OK closes the screen.
        new AlertDialog.Builder(this)
                .setMessage(message.isSuccess() ? config.getThanks_submit_msg() : config.getThanks_msg_error())
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) { finish(); }
                })
                .show();
    }
}

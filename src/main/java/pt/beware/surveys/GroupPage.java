/*
 * Builds one survey page as a Fragment that shows a single group of questions and binds each input
 * widget to a stored Value. The page index is fixed in the constructor or arguments. onCreateView
 * then runs processLayout, prepareGroup and createQuestionView, and createAnswerView picks a
 * builder by answer type. Each builder copies the stored answer into its widget before attaching a
 * listener, and the listener writes later user changes back with update(). Builders register their
 * label in tx_views for makeRed and makeBlack, and take view ids from getGlobalID, a counter
 * shared by the whole page. Date and time answers open child dialog fragments that are found again
 * by tag after re-creation.
 */
package pt.beware.surveys;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.Answer;
import pt.beware.surveys.domain.Group;
import pt.beware.surveys.domain.Question;
import pt.beware.surveys.domain.Value;
import pt.beware.surveys.utils.SurveysManager;
import pt.beware.surveys.utils.Utils;

/**
 * Must be created through GroupPage(int) or carry a "group" int argument, since onCreate reads it
 * unconditionally.
 */
public class GroupPage extends Fragment {
	
	/**
	 * Set in prepareGroup and reused by every answer builder, so the builders only work after
	 * prepareGroup has assigned it.
	 */
	private LayoutInflater inflater;
	private SurveyConfig config;

	/**
	 * Keys into the HashMap tag read by checked_action: RADIO_POSITION gives the chosen option and
	 * RADIO_VALUE gives the id of the Value to change.
	 */
	private int RADIO_POSITION = 1;
	private int RADIO_VALUE = 2;
	/**
	 * Zero-based index of the group in the survey, one less than the page number given to the
	 * constructor.
	 */
	private int group;
	/**
	 * Number of spinner selection events still to ignore; each spinner built adds one, and a
	 * selection callback of any spinner on the page consumes one.
	 */
	private int num_spinners = 0;
	/**
	 * Last list of answer ids passed to makeRed.
	 */
	private ArrayList<Integer> redQuestions = null;
	/**
	 * Maps each answer id to the TextView holding its label so validation can recolour it; rebuilt
	 * empty on every onCreateView.
	 */
	private HashMap<Integer, TextView> tx_views;
	/**
	 * Running id counter; starts at group * 100000 and grows by one per id handed out.
	 */
	private int global_id;

	/**
	 * Converts the one-based page number to the group index, e.g. GroupPage(3) gives group 2 and
	 * an id base of 200000.
	 */
	public GroupPage(int i) {
		group = i-1;
		this.global_id = (group * 100000);
		// Kept in the arguments too: a page the system re-creates comes through GroupPage().
		Bundle args = new Bundle();
		args.putInt("group", group);
		setArguments(args);
	}

	/**
	 * Used when the system re-creates the page; the group then comes from the arguments in
	 * onCreate.
	 */
	public GroupPage(){}

	/**
	 * Restores the group and resets the id counter, so the first view build after re-creation
	 * hands out the same ids as before, which restored view state is matched against.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		group = getArguments().getInt("group");
		global_id = group * 100000;
	}

	private LinearLayout group_layout;
	
	/**
	 * Inflates the page container and fills it with the group. tx_views is reset first so labels
	 * from an earlier view build are not kept.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		tx_views = new HashMap<Integer, TextView>();
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.group_fragment, container, false);
		group_layout = (LinearLayout) rootView.findViewById(R.id.g_layout);
		// The config must be read before processLayout, because every builder styles its views
		// from it.
		config = SurveysManager.getConfig();
		processLayout();
		return rootView;
	}

	/**
	 * Requires the hosting activity to be a SurveysActivity2; its survey supplies the group at the
	 * zero-based index.
	 */
	private void processLayout() {
		Group g = ((SurveysActivity2) getActivity()).getSurvey()
				.getGroup(group);
		prepareGroup(g);
	}

	/**
	 * Inflates the group frame, styles its title and description from the config, and then appends
	 * one question view per question in order.
	 */
	private void prepareGroup(Group group) {
		inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and added to group_layout at the end, after all questions are
		// attached.
		View v = inflater.inflate(R.layout.s_group, null);
		v.findViewById(R.id.group_border).setBackgroundColor(
				config.getBorderColor());
		v.findViewById(R.id.content_bg)
				.setBackgroundColor(Color.parseColor("#FFFFFF"));
		LinearLayout content = (LinearLayout) v
				.findViewById(R.id.group_content);
		TextView title = (TextView) v.findViewById(R.id.group_title);
		TextView description = (TextView) v
				.findViewById(R.id.group_description);
		title.setText(group.getName());
		title.setTextColor(Color.parseColor(config.getGroupTitleConfig()
				.getColor()));
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, config
				.getGroupTitleConfig().getSize());
		title.setTypeface(null,
				config.getGroupTitleConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
		// The description below also follows isShowName, so both texts appear or hide together.
		title.setVisibility(group.isShowName() ? View.VISIBLE : View.GONE);

		description.setText(group.getDescription());
		description.setTextColor(Color.parseColor(config
				.getGroupDescriptionConfig().getColor()));
		description.setTextSize(TypedValue.COMPLEX_UNIT_SP, config
				.getGroupDescriptionConfig().getSize());
		description.setTypeface(null,
				config.getGroupDescriptionConfig().isBold() ? Typeface.BOLD
						: Typeface.NORMAL);
		description.setVisibility(group.isShowName() ? View.VISIBLE
				: View.GONE);

		// Only the COLOR and COLOR_VALUE background types change the box; any other type keeps the
		// layout's own background.
		if (config.getBackgroundType() == SurveyConfig.BackgroundType.COLOR) {
			content.setBackgroundColor(Color.parseColor(config
					.getBoxBackgroundColor()));
		}

		else if (config.getBackgroundType() == SurveyConfig.BackgroundType.COLOR_VALUE) {
			content.setBackgroundResource(config.getBoxBackgroundResource());
		}

		LinearLayout q_content = (LinearLayout) v
				.findViewById(R.id.group_questions_content);
		int j = 0;
		// j is the question's position in the group and becomes its displayed number, e.g. the
		// third question gets prefix "3 ".
		for (Question q : group.getQuestions()) {
			q_content.addView(createQuestionView(q, j));
			j++;
		}
		group_layout.addView(v);
	}

	/**
	 * Builds one view holding all answers of a question, passing pos through so the first answer
	 * can be numbered.
	 */
	private View createQuestionView(Question q, int pos) {
		View v = inflater.inflate(R.layout.question, null);
		LinearLayout q_content = (LinearLayout) v
				.findViewById(R.id.question_layout);
		int j = 0;
		for (Answer a : q.getAnswers()) {
			// Only the first answer (j == 0) is the main one, labelled with the number and
			// question name; every later answer is a sub answer that uses its own label, aligned
			// right.
			q_content.addView(createAnswerView(a, pos, j > 0));
			j++;
		}
		return v;
	}

	/**
	 * Dispatches on the numeric answer type to the builder for that widget.
	 */
	private View createAnswerView(Answer a, int pos, boolean sub_answer) {
		View v = null;
		switch (a.getAnswerType()) {
		case 1: {
			v = createAnswerType1(a, pos, sub_answer);
			break;
		}
		case 2: {
			v = createAnswerType2(a, pos, sub_answer);
			break;
		}
		case 3: {
			v = createAnswerType3(a, pos, sub_answer);
			break;
		}
		case 4: {
			v = createAnswerType4(a, pos, sub_answer);
			break;
		}
		case 7: {
			v = createAnswerType7(a, pos, sub_answer);
			break;
		}
		case 8: {
			v = createAnswerType8(a, pos, sub_answer);
			break;
		}
		case 9: {
			v = createAnswerType9(a, pos, sub_answer);
			break;
		}
		case 11: {
			v = createAnswerType11(a, pos, sub_answer);
			break;
		}
		case 12: {
			v = createAnswerType12(a, pos, sub_answer);
			break;
		}
		case 13: {
			v = createAnswerType13(a, pos, sub_answer);
			break;
		}
		case 14:{
			v = createAnswerType14(a, pos, sub_answer);
			break;
		}
		// Any type without a case, such as 5, 6 or 10, is shown as the free-text input of type 7.
		default: {
			v = createAnswerType7(a, pos, sub_answer);
			break;
		}
		}
		return v;
	}

	/**
	 * Answer Type 1 : A Single radiobutton group to answers
	 */
	private View createAnswerType1(Answer answer, int pos, boolean sub_answer) {
		// ANSWER DATA
		String g_label = sub_answer ? "" : (pos + 1) + " ";
		// Main answers read "number name", sub answers only their label; mandatory answers gain "
		// *", e.g. the first question "Age" becomes "1 Age *".
		String label = sub_answer ? answer.getLabel() : g_label
				+ answer.getQuestion().getQuestionName();
		if (answer.isMandatory()) {
			label = label + " *";
		}

		// Three fixed options; the stored int value is the index of the chosen option, 0 to 2.
		View root_view = inflater.inflate(R.layout.answer_type1_1, null);

		// The three shape backgrounds are tinted with the configured circle colour. Each cast
		// needs the background to be a GradientDrawable.
		GradientDrawable bgShape = (GradientDrawable) root_view
				.findViewById(R.id.shape1).getBackground();
		bgShape.setColor(config.getCircleColorResource());
		bgShape = (GradientDrawable) root_view.findViewById(R.id.shape2)
				.getBackground();
		bgShape.setColor(config.getCircleColorResource());
		bgShape = (GradientDrawable) root_view.findViewById(R.id.shape3)
				.getBackground();
		bgShape.setColor(config.getCircleColorResource());
		TextView a_label = (TextView) root_view.findViewById(R.id.answer_name);
		// Registered under the answer id so makeRed can later turn this label red.
		tx_views.put(answer.getAnswerID(), a_label);
		a_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, config
				.getQuestionTextConfig().getSize());
		a_label.setTextColor(Color.parseColor(config.getQuestionTextConfig()
				.getColor()));
		a_label.setTypeface(null,
				config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
		a_label.setText(label);
		// A sub answer with an empty label hides its label view. A mandatory answer never reaches
		// this case, because " *" makes the label non-empty.
		a_label.setVisibility(label.equals("") ? View.GONE : View.VISIBLE);
		a_label.setGravity(sub_answer ? Gravity.RIGHT : Gravity.LEFT);

		root_view.findViewById(R.id.answer_label).setVisibility(View.VISIBLE);
		RadioGroup choices = (RadioGroup) root_view.findViewById(R.id.radios);
		RadioButton bt = (RadioButton) root_view.findViewById(R.id.option1);
		bt.setBackgroundResource(config.getRadioBtRes());
		// The tag is the value stored when this option is picked; the listener reads it back as an
		// Integer.
		bt.setTag(0);

		bt = (RadioButton) root_view.findViewById(R.id.option2);
		bt.setBackgroundResource(config.getRadioBtRes());
		bt.setTag(1);
		bt = (RadioButton) root_view.findViewById(R.id.option3);
		bt.setBackgroundResource(config.getRadioBtRes());
		bt.setTag(2);
		// Select the currently set value
		final Value val = Data.getInstance().getValue(
				answer.getValue(0).getId());
		// Stored values outside 0 to 2, such as an unanswered value, leave no option checked. This
		// must run before the ids are replaced below, because check looks options up by their
		// layout ids.
		switch (val.getIntValue()) {
		case 0:
			choices.check(R.id.option1);
			break;
		case 1:
			choices.check(R.id.option2);
			break;
		case 2:
			choices.check(R.id.option3);
			break;
		}
		// Each new id comes from getGlobalID, so it is unique within the page and repeats in the
		// same order on a rebuild.
		choices.setId(getGlobalID());
		// setting unique ids, so that views inflated from the same layout
		// don't share an ID; otherwise the parent view might confuse them on
		// restoreInstanceState
		((RadioButton) root_view.findViewById(R.id.option1))
				.setId(getGlobalID());
		((RadioButton) root_view.findViewById(R.id.option2))
				.setId(getGlobalID());
		((RadioButton) root_view.findViewById(R.id.option3))
				.setId(getGlobalID());
		// Attached after the initial check, so restoring the stored choice does not write it back.
		choices.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radio = (RadioButton) group
						.findViewById(checkedId);
				// Only the newly checked button is stored; its tag becomes the int value and
				// update persists it.
				if (radio.isChecked()) {
					val.setIntValue((Integer) radio.getTag());
					val.update();
				}
			}
		});
		return root_view;
	}

	/**
	 * Answer Type 2 Single radiobutton, using the IntValue to mark the choice
	 */
	private View createAnswerType2(Answer answer, int pos, boolean sub_answer) {
		// ANSWER DATA
		final Value val = Data.getInstance().getValue(
				answer.getValue(0).getId());

		// The stored choice is read before the views exist and is applied after the option tags
		// are set.
		int choice = val.getIntValue();
		String g_label = sub_answer ? "" : (pos + 1) + " ";
		String label = sub_answer ? answer.getLabel() : g_label
				+ answer.getQuestion().getQuestionName();
		if (answer.isMandatory()) {
			label = label + " *";
		}

		// The five-option variant of type 1: options 1 to 5 carry tags 0 to 4.
		View root_view = inflater.inflate(R.layout.answer_type1_2, null);

		GradientDrawable bgShape = (GradientDrawable) root_view
				.findViewById(R.id.shape1).getBackground();
		bgShape.setColor(config.getCircleColorResource());
		bgShape = (GradientDrawable) root_view.findViewById(R.id.shape2)
				.getBackground();
		bgShape.setColor(config.getCircleColorResource());
		bgShape = (GradientDrawable) root_view.findViewById(R.id.shape3)
				.getBackground();
		bgShape.setColor(config.getCircleColorResource());
		bgShape = (GradientDrawable) root_view.findViewById(R.id.shape4)
				.getBackground();
		bgShape.setColor(config.getCircleColorResource());
		bgShape = (GradientDrawable) root_view.findViewById(R.id.shape5)
				.getBackground();
		bgShape.setColor(config.getCircleColorResource());

		TextView a_label = (TextView) root_view.findViewById(R.id.answer_name);
		tx_views.put(answer.getAnswerID(), a_label);
		root_view.findViewById(R.id.answer_label).setVisibility(View.VISIBLE);
		a_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, config
				.getQuestionTextConfig().getSize());
		a_label.setTextColor(Color.parseColor(config.getQuestionTextConfig()
				.getColor()));
		a_label.setTypeface(null,
				config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
		a_label.setText(label);
		a_label.setVisibility(label.equals("") ? View.GONE : View.VISIBLE);
		a_label.setGravity(sub_answer ? Gravity.RIGHT : Gravity.LEFT);

		// Tags 0 to 4 map one-to-one onto the options below, and the listener stores the tag of
		// the checked option.
		RadioGroup choices = (RadioGroup) root_view.findViewById(R.id.radios);
		RadioButton bt = (RadioButton) root_view.findViewById(R.id.option1);
		bt.setBackgroundResource(config.getRadioBtRes());
		bt.setTag(0);
		bt = (RadioButton) root_view.findViewById(R.id.option2);
		bt.setBackgroundResource(config.getRadioBtRes());
		bt.setTag(1);
		bt = (RadioButton) root_view.findViewById(R.id.option3);
		bt.setBackgroundResource(config.getRadioBtRes());
		bt.setTag(2);
		bt = (RadioButton) root_view.findViewById(R.id.option4);
		bt.setBackgroundResource(config.getRadioBtRes());
		bt.setTag(3);
		bt = (RadioButton) root_view.findViewById(R.id.option5);
		bt.setBackgroundResource(config.getRadioBtRes());
		bt.setTag(4);
		// Select the currently set value
		switch (choice) {
		// Only stored values 0 to 4 select an option; any other value leaves the row unselected.
		case 0:
			choices.check(R.id.option1);
			break;
		case 1:
			choices.check(R.id.option2);
			break;
		case 2:
			choices.check(R.id.option3);
			break;
		case 3:
			choices.check(R.id.option4);
			break;
		case 4:
			choices.check(R.id.option5);
			break;
		}
		// The ids are replaced only after the check above, which still needed the layout ids.
		choices.setId(getGlobalID());

		((RadioButton) root_view.findViewById(R.id.option1))
				.setId(getGlobalID());
		((RadioButton) root_view.findViewById(R.id.option2))
				.setId(getGlobalID());
		((RadioButton) root_view.findViewById(R.id.option3))
				.setId(getGlobalID());
		((RadioButton) root_view.findViewById(R.id.option4))
				.setId(getGlobalID());
		((RadioButton) root_view.findViewById(R.id.option5))
				.setId(getGlobalID());

		// As in type 1, attached last so the restored selection is not stored again.
		choices.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radio = (RadioButton) group
						.findViewById(checkedId);
				if (radio.isChecked()) {
					val.setIntValue((Integer) radio.getTag());
					val.update();
				}
			}
		});
		return root_view;

	}

	/*
	 * Answer Type 3 A single spinner box, using the IntValue
	 */
	private View createAnswerType3(Answer answer, int pos, boolean sub_answer) {
		// ANSWER DATA
		String g_label = sub_answer ? "" : (pos + 1) + " ";
		// The number and question name are the default. A sub answer instead uses its own label
		// when the group's second answer type is 0, otherwise the group's label2.
		String label = g_label + answer.getQuestion().getQuestionName();
		if (sub_answer) {
			String label2 = answer.getQuestion().getGroup().getLabel2();
			boolean ans2 = answer.getQuestion().getGroup().getAnswerType2() == 0;
			if (ans2) {
				label = answer.getLabel();
			} else {
				label = label2;
			}
		}
		if (answer.isMandatory()) {
			label = label + " *";
		}
		// The label is hidden below when the question name is empty, even for a sub answer that
		// has its own label.
		View root_view = inflater.inflate(R.layout.answer_type1_3, null);
		TextView a_label = (TextView) root_view.findViewById(R.id.answer_name);
		tx_views.put(answer.getAnswerID(), a_label);
		a_label.setText(label);
		a_label.setGravity(sub_answer ? Gravity.RIGHT : Gravity.LEFT);
		a_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, config
				.getQuestionTextConfig().getSize());
		a_label.setTextColor(Color.parseColor(config.getQuestionTextConfig()
				.getColor()));
		a_label.setTypeface(null,
				config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
		if (answer.getQuestion().getQuestionName().equals("")) {
			a_label.setVisibility(View.GONE);
		}
		Spinner choices = (Spinner) root_view.findViewById(R.id.spinner);
		// Position 0 is a placeholder and positions 1 to 10 are the scores; the stored int is the
		// position minus one, so "-" stores -1 and "7" stores 6.
		String[] items = new String[] { "-", "1", "2", "3", "4", "5", "6", "7",
				"8", "9", "10" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		choices.setAdapter(adapter);
		// Counts this spinner so that its first selection event, which the Spinner reports when it
		// is first laid out, is not stored as a user choice.
		num_spinners++;
		// Taken directly from the answer rather than looked up through Data, unlike the radio
		// types.
		final Value val = answer.getValue(0);
		int choice = val.getIntValue();
		choices.setId(getGlobalID());
		// the stored value is the position minus one (the placeholder)
		choices.setSelection(choice + 1);
		// The tag holds the Value id, so code reading the view can tell which Value it edits.
		choices.setTag(val.getId());
		choices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// While the page counter is positive, the event only decrements it. The counter is
				// shared, so the first N events on the page are skipped whichever spinner fires
				// them; later events store position - 1 and persist.
				if (num_spinners > 0) {
					num_spinners--;
				} else {
					val.setIntValue(position - 1);
					val.update();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		return root_view;
	}

	/*
	 * Answer Type 4 2 radiobuttons, yes or no as choices
	 */

	private View createAnswerType4(Answer answer, int pos, boolean sub_answer) {
		// ANSWER DATA
		final Value val = Data.getInstance().getValue(
				answer.getValue(0).getId());
		// Two options: tag 0 for the first (yes) button and tag 1 for the second (no).
		int choice = val.getIntValue();
		String g_label = sub_answer ? "" : (pos + 1) + " ";
		String label = sub_answer ? answer.getLabel() : g_label
				+ answer.getQuestion().getQuestionName();
		if (answer.isMandatory()) {
			label = label + " *";
		}

		View root_view = inflater.inflate(R.layout.answer_type1_4, null);
		TextView a_label = (TextView) root_view.findViewById(R.id.answer_name);
		tx_views.put(answer.getAnswerID(), a_label);
		a_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, config
				.getQuestionTextConfig().getSize());
		a_label.setTextColor(Color.parseColor(config.getQuestionTextConfig()
				.getColor()));
		a_label.setTypeface(null,
				config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
		a_label.setText(label);
		if (answer.getQuestion().getQuestionName().equals("")) {
			a_label.setVisibility(View.GONE);
		}
		// The yes and no captions use the answer text style, not the question style used for the
		// label.
		TextView yes = (TextView) root_view.findViewById(R.id.yes_rb);
		TextView no = (TextView) root_view.findViewById(R.id.no_rb);
		yes.setTextColor(Color.parseColor(config.getAnswerTextConfig()
				.getColor()));
		yes.setTextSize(TypedValue.COMPLEX_UNIT_SP, config
				.getAnswerTextConfig().getSize());
		yes.setTypeface(null,
				config.getAnswerTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);

		no.setTextColor(Color.parseColor(config.getAnswerTextConfig()
				.getColor()));

		no.setTextSize(TypedValue.COMPLEX_UNIT_SP, config
				.getAnswerTextConfig().getSize());
		no.setTypeface(null,
				config.getAnswerTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
		RadioGroup choices = (RadioGroup) root_view.findViewById(R.id.radios);

		RadioButton bt = (RadioButton) root_view.findViewById(R.id.option1);
		bt.setBackgroundResource(config.getRadioBtRes());

		bt.setTag(0);
		bt = (RadioButton) root_view.findViewById(R.id.option2);
		bt.setBackgroundResource(config.getRadioBtRes());
		bt.setTag(1);
		// Only 0 or 1 checks a button; any other stored value shows neither yes nor no.
		switch (choice) {
		case 0:
			choices.check(R.id.option1);
			break;
		case 1:
			choices.check(R.id.option2);
			break;
		}
		// The ids are replaced after the check so that check could still find the buttons by their
		// layout ids.
		choices.setId(getGlobalID());

		((RadioButton) root_view.findViewById(R.id.option1))
				.setId(getGlobalID());
		((RadioButton) root_view.findViewById(R.id.option2))
				.setId(getGlobalID());
		// Stores the tag of the newly checked button and persists it on every change.
		choices.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radio = (RadioButton) group
						.findViewById(checkedId);
				if (radio.isChecked()) {
					val.setIntValue((Integer) radio.getTag());
					val.update();
				}
			}
		});
		return root_view;
	}

	/*
	 * Answer Type 7 A single edit text input for questions, the stringAnswer is
	 * used on this type of question
	 */
	private View createAnswerType7(Answer answer, int pos, boolean sub_answer) {
		// Free-text answer stored in the Value's string answer; also used for every unknown answer
		// type.
		View root_view = inflater.inflate(R.layout.answer_type1_7, null);
		String g_label = "";
		if (!sub_answer)
			g_label = (pos + 1) + " ";
		// Same label rule as the other types: number plus question name for the main answer, own
		// label for a sub answer, " *" when mandatory.
		String label = sub_answer ? answer.getLabel() : g_label
				+ answer.getQuestion().getQuestionName();
		if (answer.isMandatory()) {
			label = label + " *";
		}
		TextView q_label = (TextView) root_view
				.findViewById(R.id.question_name);
		tx_views.put(answer.getAnswerID(), q_label);
		q_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, config
				.getQuestionTextConfig().getSize());
		q_label.setTextColor(Color.parseColor(config.getQuestionTextConfig()
				.getColor()));
		q_label.setTypeface(null,
				config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
		q_label.setText(label);
		EditText et = (EditText) root_view.findViewById(R.id.answer_et);
		// Only on releases before Honeycomb is the keyboard action set to Done.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			et.setImeOptions(EditorInfo.IME_ACTION_DONE);
		final Value val = Data.getInstance().getValue(
				answer.getValue(0).getId());
		// The text is set before the watcher is attached, so filling in the stored answer does not
		// trigger a write.
		et.setText(val.getStringAnswer());
		et.setId(getGlobalID());
		// Every edit, including deletions, overwrites the stored string and persists it at once.
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				val.setStringAnswer(s.toString());
				val.update();
			}
		});
		return root_view;
	}

	/**
	 * Answer type 14 Time picker, the chosen time is stored as HH:mm in the
	 * stringAnswer
	 */
	private View createAnswerType14(final Answer answer, int pos,
			boolean sub_answer) {
		// Shares the date layout with type 13; only the callback, the stored format and the
		// fragment tag differ.
		View root_view = inflater.inflate(R.layout.answer_type1_13, null);
		String g_label = "";
		if (!sub_answer)
			g_label = (pos + 1) + " ";
		String label = sub_answer ? answer.getLabel() : g_label
				+ answer.getQuestion().getQuestionName();
		if (answer.isMandatory()) {
			label = label + " *";
		}
		TextView q_label = (TextView) root_view
				.findViewById(R.id.question_name);
		tx_views.put(answer.getAnswerID(), q_label);
		q_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, config
				.getQuestionTextConfig().getSize());
		q_label.setTextColor(Color.parseColor(config.getQuestionTextConfig()
				.getColor()));
		q_label.setTypeface(null,
				config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
		q_label.setText(label);
		final EditText date_et = (EditText) root_view.findViewById(R.id.date);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			date_et.setImeOptions(EditorInfo.IME_ACTION_DONE);

		final Value val = Data.getInstance().getValue(
				answer.getValue(0).getId());
		// The field shows the stored time, or "-"; the Value is written only when a time is picked.
		// It keeps no text of its own: the date and time fields of a page share one id.
		date_et.setSaveEnabled(false);
		// An empty stored string shows "-", otherwise the stored "HH:mm" text is shown.
		date_et.setText(val.getStringAnswer().isEmpty() ? "-" : val.getStringAnswer());

		// Built on each view creation so that it points at this view's field and Value.
		final TimeCallback callback = new TimeCallback() {

			@Override
			public void onTimeSet(int hour, int minute) {
				// Zero-pads both parts, e.g. hour 9 and minute 5 give "09:05".
				String date = putTwoDigits(hour) + ":"
						+ putTwoDigits(minute);
				date_et.setText(date);
				val.setStringAnswer(date);
				val.update();
			}
		};
		// a picker the system re-created with the page answers to this field
		TimePickerFragment restored = (TimePickerFragment) getChildFragmentManager()
				.findFragmentByTag("timePicker" + val.getId());
		// Without this reassignment a picker re-created by the system would have a null callback
		// and fail when a time is chosen.
		if (restored != null)
			restored.callback = callback;
		date_et.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag includes the Value id so each time answer on the page finds its own
				// picker again.
				DialogFragment newFragment = new TimePickerFragment(callback);
				newFragment.show(getChildFragmentManager(), "timePicker" + val.getId());
			}
		});
		return root_view;
	}

	
	/*
	 *  answer type 13 -- Date picker to select a day, month and year
	 */
	
	private View createAnswerType13(final Answer answer, int pos,
			boolean sub_answer) {
		// Date answer shown in a non-editable-by-text field; tapping it opens a date picker, and
		// the result is stored as "dd-MM-yyyy".
		View root_view = inflater.inflate(R.layout.answer_type1_13, null);
		String g_label = "";
		if (!sub_answer)
			g_label = (pos + 1) + " ";
		String label = sub_answer ? answer.getLabel() : g_label
				+ answer.getQuestion().getQuestionName();
		if (answer.isMandatory()) {
			label = label + " *";
		}
		TextView q_label = (TextView) root_view
				.findViewById(R.id.question_name);
		tx_views.put(answer.getAnswerID(), q_label);
		q_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, config
				.getQuestionTextConfig().getSize());
		q_label.setTextColor(Color.parseColor(config.getQuestionTextConfig()
				.getColor()));
		q_label.setTypeface(null,
				config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
		q_label.setText(label);
		final EditText date_et = (EditText) root_view.findViewById(R.id.date);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			date_et.setImeOptions(EditorInfo.IME_ACTION_DONE);

		final Value val = Data.getInstance().getValue(
				answer.getValue(0).getId());

		date_et.setSaveEnabled(false);
		date_et.setText(val.getStringAnswer().isEmpty() ? "-" : val.getStringAnswer());
		// Receives the month already made one-based by DatePickerFragment.
		final DateCallback callback = new DateCallback() {

			@Override
			public void onDateSet(int year, int month, int day) {
				// Day 5 and month 3 give "05-03-" followed by the year unpadded.
				String date = putTwoDigits(day) + "-"
						+ putTwoDigits(month) + "-" + year;
				date_et.setText(date);
				val.setStringAnswer(date);
				val.update();
			}
		};
		// a picker the system re-created with the page answers to this field
		DatePickerFragment restored = (DatePickerFragment) getChildFragmentManager()
				.findFragmentByTag("datePicker" + val.getId());
		if (restored != null)
			restored.callback = callback;
		date_et.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens on the current date, not on the stored one.
				DialogFragment newFragment = new DatePickerFragment(callback);
				newFragment.show(getChildFragmentManager(), "datePicker" + val.getId());
			}
		});
		return root_view;
	}

	/**
	 * Left-pads values below 10 with a zero: 7 gives "07" and 12 gives "12".
	 */
	private String putTwoDigits(int value) {
		return (value >= 10 ? "" : "0") + value;

	}

	/**
	 * Marks answers that need attention: each id with a label on this page has its current colour
	 * saved in the label's tag and is turned red. Ids from other pages are skipped.
	 */
	public void makeRed(ArrayList<Integer> ids) {
		this.redQuestions = ids;
		for (Integer q_id : ids) {
			if (tx_views.containsKey(q_id)) {
				tx_views.get(q_id).setTag(
						tx_views.get(q_id).getCurrentTextColor());
				tx_views.get(q_id).setTextColor(Color.RED);

			}
		}

	}

	/**
	 * Resets every label on the page to the configured question colour; the colour saved by
	 * makeRed is not used here.
	 */
	public void makeBlack() {
		// tx_views is null until the first onCreateView, so a call before the view exists does
		// nothing.
		if (tx_views != null) {
			for (TextView t : tx_views.values()) {
				t.setTextColor(Color.parseColor(config.getQuestionTextConfig()
						.getColor()));
			}
		}
	}

	/**
	 * Answer Type 12 A single edit text input for questions, the stringAnswer
	 * is used on this type of question
	 */
	private View createAnswerType12(final Answer answer, int pos,
			boolean sub_answer) {
		// Free-text answer like type 7, except that the Value comes straight from the answer and
		// the field is tagged with the Value id as a string.
		View root_view = inflater.inflate(R.layout.answer_type1_12, null);
		String g_label = "";
		if (!sub_answer)
			g_label = (pos + 1) + " ";
		String label = sub_answer ? answer.getLabel() : g_label
				+ answer.getQuestion().getQuestionName();
		if (answer.isMandatory()) {
			label = label + " *";
		}
		TextView q_label = (TextView) root_view
				.findViewById(R.id.question_name);
		tx_views.put(answer.getAnswerID(), q_label);
		q_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, config
				.getQuestionTextConfig().getSize());
		q_label.setTextColor(Color.parseColor(config.getQuestionTextConfig()
				.getColor()));
		q_label.setTypeface(null,
				config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
		q_label.setText(label);
		EditText et = (EditText) root_view.findViewById(R.id.answer_et);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			et.setImeOptions(EditorInfo.IME_ACTION_DONE);
		final Value val = answer.getValue(0);
		// The id is set before the text, and the watcher is attached afterwards, so the restored
		// text is not written back.
		et.setId(getGlobalID());
		et.setTag(val.getId() + "");
		et.setText(val.getStringAnswer());
		// Each change stores the whole current text and persists it immediately.
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				val.setStringAnswer(s.toString());
				val.update();
			}
		});
		return root_view;
	}

	/**
	 * Receives a date with a one-based month from DatePickerFragment.
	 */
	public static interface DateCallback {
		public void onDateSet(int y, int m, int d);
	}

	/**
	 * Receives a 24-hour time from TimePickerFragment.
	 */
	public static interface TimeCallback {
		public void onTimeSet(int hr, int min);
	}

	/**
	 * Dialog fragment that forwards the picked date to a DateCallback. The callback is not saved
	 * with the fragment, so after re-creation the owning page must set it again.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {
		/**
		 * Assigned by the constructor or directly by the page after re-creation; it must be set
		 * before a date is chosen.
		 */
		private DateCallback callback;

		/** For the system, which re-creates the picker; its page then hands it the callback. */
		public DatePickerFragment() {
		}

		public DatePickerFragment(DateCallback callback) {
			this.callback = callback;
		}

		/**
		 * Builds the dialog each time it is shown, always starting on today's date.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		/**
		 * Called by the dialog when the user confirms a date.
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// the picker's month is zero-based
			callback.onDateSet(year, month + 1, day);
		}
	}

	/**
	 * Dialog fragment that forwards the picked time to a TimeCallback. Like the date picker, it
	 * relies on its page to restore the callback after re-creation.
	 */
	public static class TimePickerFragment extends DialogFragment implements
			TimePickerDialog.OnTimeSetListener {
		private TimeCallback callback;

		/**
		 * Used when the system re-creates the dialog; the page's type 14 builder then supplies the
		 * callback.
		 */
		public TimePickerFragment() {
		}

		public TimePickerFragment(TimeCallback callback) {
			this.callback = callback;
		}

		/**
		 * Starts on the current time and follows the device's 12- or 24-hour setting for display
		 * only.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current time as the default values for the picker
			final Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, hour, minute,
					DateFormat.is24HourFormat(getActivity()));
		}

		/**
		 * hourOfDay is always 0 to 23 whatever the display format, so the stored time is 24-hour.
		 */
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			callback.onTimeSet(hourOfDay, minute);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//								ANSWER_TYPE 8
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////

		private CompoundButton.OnCheckedChangeListener checked_action = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Acts only on the button becoming checked. It reads the option index and Value id
				// from the HashMap tag and sets the int value when the Value exists, without
				// calling update.
				if(isChecked){
					HashMap<Integer,Integer> tag = (HashMap<Integer,Integer>) buttonView.getTag();
					int choice = tag.get(RADIO_POSITION);
					int value_id = tag.get(RADIO_VALUE);
					Value val = Data.getInstance().getValue(value_id);
					Utils.print("Item checked: "+choice);
					if(val!=null){
						val.setIntValue(choice);
					}
				}
				
			}
		};


		// stores the checked state of an option in the Value whose id is the button's tag
		private CompoundButton.OnCheckedChangeListener bool_answer_action = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The tag must be an Integer Value id; a tag of any other type makes the cast
				// throw.
				int val_id = (Integer)buttonView.getTag();
				Value val = Data.getInstance().getValue(val_id);
					if(val!=null){
						val.setBoolAnswer(isChecked);
						val.update();
					}
				}
		
		};
		
		/**
		 * One radio option per Value of the answer; each option's checked state is stored as that
		 * Value's boolean answer.
		 */
		private	View createAnswerType8(Answer a, int pos, boolean sub_){
			String g_label = sub_ ? "" : (pos + 1) + " ";
			String label = sub_? a.getLabel() : g_label
					+ a.getQuestion().getQuestionName();
			if (a.isMandatory()) {
				label = label + " *";
			}
			View v =  inflater.inflate(R.layout.answer_type1_8, null);
			TextView title = (TextView) v.findViewById(R.id.answer_name);
			tx_views.put(a.getAnswerID(), title);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, config
					.getQuestionTextConfig().getSize());
			title.setTextColor(Color.parseColor(config.getQuestionTextConfig()
					.getColor()));
			title.setTypeface(null,
					config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
			title.setText(label);
			title.setVisibility(a.getQuestion().getQuestionName().equals("")?View.GONE:View.VISIBLE);

			RadioGroup group = (RadioGroup) v.findViewById(R.id.radios);
			// The group and each added button get page-unique ids so their checked state can be
			// restored without clashing.
			group.setId(getGlobalID());
			RadioButton bt;
			// The buttons are inflated individually and appear in the order of the answer's
			// values.
			for(Value val: a.getValues()){
				bt = (RadioButton) inflater.inflate(R.layout.radio_item2, null);
				bt.setId(getGlobalID());	
				bt.setButtonDrawable(config.getRadioBtRes());
				group.addView(bt);
				// The button is added to the group before it is checked, and the listener is
				// attached last, so restoring the stored state stores nothing.
				bt.setChecked(val.isBoolAnswer());
				bt.setTag(val.getId());
				bt.setText(val.getValue());
				bt.setTextSize(TypedValue.COMPLEX_UNIT_SP, config
				.getAnswerTextConfig().getSize());
				bt.setTypeface(null,
				config.getAnswerTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
				bt.setTextColor(Color.parseColor(config.getAnswerTextConfig().getColor()));
				// In a RadioGroup, moving the check unchecks the previous button too, so both
				// Values are updated: false for the old option and true for the new one.
				bt.setOnCheckedChangeListener(bool_answer_action);
			}
				return v;	
		}
	
		
		//////////////////////////////////////////////////////////////////////////////////////////////////
		//////////////////////////////////////////////////////////////////////////////////////////////////
		//////////////////////////////////////////////////////////////////////////////////////////////////
		//								ANSWER_TYPE 9
		//////////////////////////////////////////////////////////////////////////////////////////////////
		//////////////////////////////////////////////////////////////////////////////////////////////////
		//////////////////////////////////////////////////////////////////////////////////////////////////
		private View createAnswerType9(Answer answer, int pos, boolean sub_answer){
			// Builds the same list of boolean radio options as type 8, from a different layout.
			String g_label = sub_answer ? "" : (pos + 1) + " ";
			String label = sub_answer ? answer.getLabel() : g_label
					+ answer.getQuestion().getQuestionName();
			if (answer.isMandatory()) {
				label = label + " *";
			}
			View v = inflater.inflate(R.layout.answer_type1_9, null);
			TextView title = (TextView) v.findViewById(R.id.answer_name);
			tx_views.put(answer.getAnswerID(), title);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, config
					.getQuestionTextConfig().getSize());
			title.setTextColor(Color.parseColor(config.getQuestionTextConfig()
					.getColor()));
			title.setTypeface(null,
					config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
			title.setText(label);
			title.setVisibility(answer.getQuestion().getQuestionName().equals("")?View.GONE:View.VISIBLE);
			
			RadioGroup group = (RadioGroup) v.findViewById(R.id.radios);
			group.setId(getGlobalID());
			RadioButton bt;
			// Each Value becomes one option, with the Value text as caption and the Value id as
			// tag for bool_answer_action.
			for(Value val: answer.getValues()){
				
				bt = (RadioButton) inflater.inflate(R.layout.radio_item2, null);
				bt.setId(getGlobalID());
			
				bt.setButtonDrawable(config.getRadioBtRes());
				group.addView(bt);
				// The stored state is restored before the listener is attached, so no write
				// happens while building.
				bt.setChecked(val.isBoolAnswer());
				bt.setTag(val.getId());
				bt.setText(val.getValue());
				bt.setTextSize(TypedValue.COMPLEX_UNIT_SP, config
				.getAnswerTextConfig().getSize());
				bt.setTypeface(null,
				config.getAnswerTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
				bt.setTextColor(Color.parseColor(config.getAnswerTextConfig().getColor()));
				// The same shared listener as type 8, so every option persists its own boolean
				// when its state changes.
				bt.setOnCheckedChangeListener(bool_answer_action);
			}
				return v;
			
		}
		
		/**
		 * A five-score spinner: position 0 is a placeholder and positions 1 to 5 store 0 to 4.
		 */
		private View createAnswerType11(Answer answer, int pos, boolean sub_) {
			// ANSWER DATA
			String g_label = sub_ ? "" : (pos + 1) + " ";
			String label = sub_ ? answer.getLabel() : g_label
					+ answer.getQuestion().getQuestionName();
			if (answer.isMandatory()) {
				label = label + " *";
			}

			// Reuses the type 3 layout; unlike type 3, a sub answer always shows its own label.
			View root_view = inflater.inflate(R.layout.answer_type1_3, null);

			TextView a_label = (TextView) root_view
					.findViewById(R.id.answer_name);
			tx_views.put(answer.getAnswerID(), a_label);
			a_label.setText(label);
			a_label.setGravity(sub_ ? Gravity.RIGHT : Gravity.LEFT);
			a_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, config
					.getQuestionTextConfig().getSize());
			a_label.setTextColor(Color.parseColor(config
					.getQuestionTextConfig().getColor()));
			a_label.setTypeface(null,
					config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
			a_label.setVisibility(answer.getQuestion().getQuestionName()
					.equals("") ? View.GONE : View.VISIBLE);
			Spinner choices = (Spinner) root_view
					.findViewById(R.id.spinner);
			choices.setId(getGlobalID());
			// Placeholder prompt at position 0, followed by the five scores.
			String[] items = new String[] { "-Indique op\u00e7\u00e3o-", "1",
					"2", "3",
					"4", "5"};
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item,
					items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			choices.setAdapter(adapter);
			
			
			// Adds to the same page-wide counter as type 3, so the first selection event of this
			// spinner is ignored too.
			num_spinners++;
			final Value val = answer.getValue(0);
			int choice = val.getIntValue();
			// A stored -1 selects the placeholder and 4 selects "5".
			choices.setSelection(choice + 1);
			choices.setTag(val.getId());
			choices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
						// Same gate as type 3: while the page counter is positive the event is
						// consumed, and afterwards the position minus one is stored and persisted.
						if(num_spinners>0){
							num_spinners--;
						}
						else{
							val.setIntValue(position-1);
							val.update();
						}
					
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
			
			return root_view;
		}
		/**
		 * Pre-increments, so the first id for group index 2 is 200001. The ids of one page stay
		 * below the next page's base only while it uses fewer than 100000 of them.
		 */
		private int getGlobalID() {
			global_id++;

			return global_id;
		}
	
		
}

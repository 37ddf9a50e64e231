/*
 * A plain holder that the survey screen reads: setters store values, getters return them, and only
 * getDate computes anything. The defaults come from the field initialisers and the constructor:
 * empty request values, the creation time as the date, grey and white colours, COLOR buttons and
 * no close button. The question-box look and the radio drawable are final fields with getters
 * only. Three text configs are also final and are changed through the objects their getters
 * return.
 */
package pt.beware.surveys.config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import pt.beware.surveys.R;
import pt.beware.surveys.misc.TextConfig;

/**
 * The survey server's address and request values, and the look and texts of the survey screen.
 * What the app does not set keeps the defaults below.
 */
public class SurveyConfig {

    /** How a part is drawn: IMAGE a drawable resource, COLOR a "#RRGGBB" colour, COLOR_VALUE a resource. */
    public enum BackgroundType {IMAGE, COLOR, COLOR_VALUE}

    /** BOTTOM_BT: a close button at the bottom of the survey screen; NONE: no close button. */
    public enum CLOSE_STYLE {BOTTOM_BT, NONE}

    /**
     * No default: null until setBaseURL is called.
     */
    private String baseURL;
    /**
     * Taken when the config is made, not when a request is sent; the Calendar is kept by
     * reference.
     */
    private Calendar date = Calendar.getInstance();
    /**
     * The request values default to empty strings, so a request reads IDAsset= rather than
     * IDAsset=null when one is never set.
     */
    private String IDAsset = "";
    private String IDValidation = "";
    private String appVersion = "";
    private String IDCustomer = "";
    private String language = "";

    /**
     * With COLOR the navigation buttons keep their layout background and text; the image resources
     * below are read only for IMAGE.
     */
    private BackgroundType groupBackBtBackgroundType = BackgroundType.COLOR;
    private BackgroundType groupForwardBtBackgroundType = BackgroundType.COLOR;
    /**
     * 0 until set; setBackgroundResource(0) would remove the button's background.
     */
    private int groupBackBtImageResource;
    private int groupForwardBtImageResource;

    /**
     * The texts stay null until set; a TextView shows a null text as empty.
     */
    private String submitBtText;
    private String thanks_msg_error;
    private String thanks_msg;
    private String cancelBtText;
    private String thanks_submit_msg;
    private String submitConfirmationMessage;
    private String submitConfirmationMessageYes;
    private String submitConfirmationMessageNo;

    /**
     * ARGB values: opaque grey.
     */
    private int borderColor = 0xFF888888;
    private int circleColorResource = 0xFF888888;
    private int submitBtBackgroundColor = 0xFF888888;
    /**
     * Opaque white.
     */
    private int submitBtTextColor = 0xFFFFFFFF;

    /**
     * These two can be replaced whole; the three below are final and are changed in place.
     */
    private TextConfig groupTitleConfig = new TextConfig();
    private TextConfig surveyTitleConfig = new TextConfig();
    private final TextConfig groupDescriptionConfig = new TextConfig();
    private final TextConfig questionTextConfig = new TextConfig();
    private final TextConfig answerTextConfig = new TextConfig();

    /**
     * NONE keeps the cancel button hidden.
     */
    private CLOSE_STYLE closeStyle = CLOSE_STYLE.NONE;

    // the question boxes: white, with the surveys' radio buttons
    private final BackgroundType backgroundType = BackgroundType.COLOR;
    private final String boxBackgroundColor = "#FFFFFF";
    private final int boxBackgroundResource = 0;
    private final int radioBtRes = R.drawable.survey_radio;

    public SurveyConfig() {
        // Only the group description and the answer text differ from TextConfig's defaults: both
        // get size 14, and the description is dark grey.
        groupDescriptionConfig.setSize(14);
        groupDescriptionConfig.setColor("#444444");
        answerTextConfig.setSize(14);
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    /** The date sent with each request, as dd-MM-yyyy. */
    public String getDate() {
        // A new formatter is made per call, since SimpleDateFormat is not thread-safe; Locale.US
        // keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(date.getTime());
    }

    public void setDate(Calendar date) {
        // Later changes to the passed Calendar show up in getDate.
        this.date = date;
    }

    public String getIDAsset() {
        return IDAsset;
    }

    public void setIDAsset(String IDAsset) {
        this.IDAsset = IDAsset;
    }

    public String getIDValidation() {
        return IDValidation;
    }

    public void setIDValidation(String IDValidation) {
        this.IDValidation = IDValidation;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getIDCustomer() {
        return IDCustomer;
    }

    public void setIDCustomer(String IDCustomer) {
        this.IDCustomer = IDCustomer;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public BackgroundType getGroupBackBtBackgroundType() {
        return groupBackBtBackgroundType;
    }

    /**
     * Read in the survey screen's onCreate, so it takes effect for screens opened afterwards.
     */
    public void setGroupBackBtBackgroundType(BackgroundType type) {
        this.groupBackBtBackgroundType = type;
    }

    public BackgroundType getGroupForwardBtBackgroundType() {
        return groupForwardBtBackgroundType;
    }

    public void setGroupForwardBtBackgroundType(BackgroundType type) {
        this.groupForwardBtBackgroundType = type;
    }

    public int getGroupBackBtImageResource() {
        return groupBackBtImageResource;
    }

    public void setGroupBackBtImageResource(int resource) {
        // Used only when the back button's type is IMAGE.
        this.groupBackBtImageResource = resource;
    }

    public int getGroupForwardBtImageResource() {
        return groupForwardBtImageResource;
    }

    public void setGroupForwardBtImageResource(int resource) {
        // Used only when the forward button's type is IMAGE.
        this.groupForwardBtImageResource = resource;
    }

    public String getSubmitBtText() {
        return submitBtText;
    }

    public void setSubmitBtText(String submitBtText) {
        this.submitBtText = submitBtText;
    }

    /** Shown when the answers were kept but could not be sent. */
    public String getThanks_msg_error() {
        return thanks_msg_error;
    }

    public void setThanks_msg_error(String thanks_msg_error) {
        this.thanks_msg_error = thanks_msg_error;
    }

    /** Shown while the answers are being sent. */
    public String getThanks_msg() {
        return thanks_msg;
    }

    public void setThanks_msg(String thanks_msg) {
        this.thanks_msg = thanks_msg;
    }

    public String getCancelBtText() {
        return cancelBtText;
    }

    public void setCancelBtText(String cancelBtText) {
        this.cancelBtText = cancelBtText;
    }

    /** Shown when the answers were sent. */
    public String getThanks_submit_msg() {
        return thanks_submit_msg;
    }

    public void setThanks_submit_msg(String thanks_submit_msg) {
        this.thanks_submit_msg = thanks_submit_msg;
    }

    public String getSubmitConfirmationMessage() {
        return submitConfirmationMessage;
    }

    public void setSubmitConfirmationMessage(String message) {
        this.submitConfirmationMessage = message;
    }

    public String getSubmitConfirmationMessageYes() {
        return submitConfirmationMessageYes;
    }

    public void setSubmitConfirmationMessageYes(String message) {
        // Label of the button that goes on to submit().
        this.submitConfirmationMessageYes = message;
    }

    public String getSubmitConfirmationMessageNo() {
        return submitConfirmationMessageNo;
    }

    public void setSubmitConfirmationMessageNo(String message) {
        // Label of the button that just closes the dialog.
        this.submitConfirmationMessageNo = message;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    /** The colour (not a resource) of the option marks. */
    public int getCircleColorResource() {
        return circleColorResource;
    }

    public void setCircleColorResource(int color) {
        this.circleColorResource = color;
    }

    public int getSubmitBtBackgroundColor() {
        return submitBtBackgroundColor;
    }

    public void setSubmitBtBackgroundColor(int color) {
        this.submitBtBackgroundColor = color;
    }

    public int getSubmitBtTextColor() {
        return submitBtTextColor;
    }

    public void setSubmitBtTextColor(int color) {
        this.submitBtTextColor = color;
    }

    public TextConfig getGroupTitleConfig() {
        return groupTitleConfig;
    }

    public void setGroupTitleConfig(TextConfig config) {
        this.groupTitleConfig = config;
    }

    public TextConfig getSurveyTitleConfig() {
        return surveyTitleConfig;
    }

    public void setSurveyTitleConfig(TextConfig config) {
        // The survey title is styled when the survey is shown, from whichever object is set at
        // that time.
        this.surveyTitleConfig = config;
    }

    public TextConfig getGroupDescriptionConfig() {
        return groupDescriptionConfig;
    }

    public TextConfig getQuestionTextConfig() {
        return questionTextConfig;
    }

    public TextConfig getAnswerTextConfig() {
        return answerTextConfig;
    }

    public CLOSE_STYLE getCloseStyle() {
        return closeStyle;
    }

    public void setCloseStyle(CLOSE_STYLE closeStyle) {
        // Cancel visibility is decided in the screen's onCreate, so set this before opening it.
        this.closeStyle = closeStyle;
    }

    /** How the question boxes are drawn. */
    public BackgroundType getBackgroundType() {
        // Always COLOR, paired with the colour string below.
        return backgroundType;
    }

    public String getBoxBackgroundColor() {
        // A #RRGGBB string, as COLOR expects.
        return boxBackgroundColor;
    }

    public int getBoxBackgroundResource() {
        // 0: no background resource.
        return boxBackgroundResource;
    }

    /** The drawable of the radio buttons (a selector on the checked state). */
    public int getRadioBtRes() {
        return radioBtRes;
    }
}

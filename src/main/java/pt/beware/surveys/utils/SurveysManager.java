/*
 * Keeps one shared instance holding the Android Context and a SurveyConfig, and exposes it through
 * static methods that fetch surveys, send answers and track blocked surveys. init must run first,
 * and setConfig before any fetch, because the static methods read the instance and the config
 * without checks. Sync clears local data, downloads the survey list, then walks it with
 * fetchSurvey one survey at a time, posting a single SMFetchSurveys at the end of that chain or at
 * its first failure. SyncSurveysList refreshes only the stored list of survey items, filtered by
 * block records, and reports through the caller's Runnables.
 */
package pt.beware.surveys.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.BlockedSurvey;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.messages.SMFetchSurveys;
import pt.beware.surveys.misc.BewareConnect;
import pt.beware.surveys.online.SurveyParser;
import pt.beware.surveys.online2.SendAllSurveys;
import pt.beware.surveys.online2.SurveyListResponse;

public class SurveysManager
{
	private static final String TAG = "beware." + SurveysManager.class.getSimpleName();

    private Context context;
    private SurveyConfig config;

	public SurveysManager(Context context)
	{
        this.context = context;
	}

	private static SurveysManager instance = null;

	public static void init(Context context) {
		// Only the first call builds the instance and initialises Data; later calls, even with
		// another Context, change nothing.
		if (instance == null) {
			instance = new SurveysManager(context);
			Data.init(context);
		}
	}

    public static Context getContext() {
        // Throws a NullPointerException if init has not run; getConfig is the only method here
        // that checks instance for null.
        return instance.context;
    }

	//-------------------------------
	//region Manager Config

    public static void setConfig(SurveyConfig config) {
        instance.config = config;
    }

	public static SurveyConfig getConfig() {
        return (instance == null)? null : instance.config;
	}

	//endregion

    //-------------------------------
    //region Manager Sync Surveys

    /**
     * Synchronize current surveys with new received surveys
     */
    public static void synchronizeSurveys() {
	    // Starts the AsyncTask directly, and AsyncTask.execute must be called on the main thread,
	    // so this must be too; updateList moves to the main thread by itself.
	    instance.startSync();
    }

	//endregion


    //-------------------------------
    //region Manager Send Surveys

    /**
     * Send all locally saved surveys
     */
    public static void sendSurveys() {
        // Each call starts a fresh thread; true makes it post an SMSubmitMessage for each record
        // it tries to send.
        new SendAllSurveys(true).start();
    }

    public static void sendSurveysWithoutNotification() {
        new SendAllSurveys(false).start();
    }

    //endregion


    //-------------------------------
    //region Manager Local Surveys

    /**
     * Get the locally saved surveys
     * @return the locally saved surveys
     */
    public static ArrayList<Survey> getSurveys() {
        // The cast assumes Data hands back an ArrayList.
        ArrayList<Survey> surveys = (ArrayList<Survey>) Data.getInstance().getAllSurveys();
        Utils.print("Got " + surveys.size() + " surveys");
        return surveys;
	}

    private void startSync() {
        new Sync().execute();
    }

    /**
     * Get the locally saved SurveyItems
     * @return the locally saved SurveyItems
     */
    public static ArrayList<SurveyItem> getSurveyItems() {
        ArrayList<SurveyItem> items = (ArrayList<SurveyItem>) Data.getInstance().getAllSurveyItems();

        // Callers get an empty list rather than null when Data has no items.
        if ( items == null ) {
            items = new ArrayList<SurveyItem>();
        }

        return items;
    }

    /**
     * Get a SurveyItem and blocks him for the next 24 hours or forever
     * @param survey The SurveyItem to be blocked
     * @param forever TRUE if the survey is to be blocked forever
     */
    public static void blockSurvey(SurveyItem survey, boolean forever) {
        // Stores a block record stamped with the current time; the last constructor flag is false
        // here, while completeSurvey passes true for both flags.
        BlockedSurvey blockedSurvey =
                new BlockedSurvey(survey.getId(), Calendar.getInstance(), forever, false);

        blockedSurvey.save();

    }

    /**
     * Indicates if a given survey is blocked
     * @param survey the SurveyItem
     * @return True if the SurveyItem is blocked
     */
    public static boolean isSurveyBlocked(SurveyItem survey) {
        // The lookup uses only the id, so any SurveyItem with the same id gets the same answer.
        return Data.getInstance().isSurveyBlocked(survey.getId());
    }

    /**
     * Marks a survey as completed, blocking it forever
     * @param survey the SurveyItem to be blocked
     */
    public static void completeSurvey(SurveyItem survey) {
        BlockedSurvey blockedSurvey =
                new BlockedSurvey(survey.getId(), Calendar.getInstance(), true, true);

        blockedSurvey.save();
    }

    /**
     * Sync current acceptable surveys with new received surveys and
     * unblock old surveys if it's passed 24 hours
     */
    public static void updateList(Runnable ended, Runnable error) {
        instance.startListUpdate(ended, error);
    }

    private void startListUpdate(final Runnable complete, final Runnable error) {
        // AsyncTask.execute must be called on the main thread, so the task is started through
        // runOnUIThread, inline when already there and posted otherwise.
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                new SyncSurveysList(complete, error).execute();
            }
        });
    }

    /**
     * Remove all locally saved surveys
     */
    public static void deleteAllSurveys() {
        Data.getInstance().deleteAllSurveys();
    }

    public static void unblockAll() {
        Data data = Data.getInstance();
        // Makes the call a no-op when Data has no instance yet.
        if ( data != null ) {
            data.unblockAll();
        }
    }


    //endregion




    //-------------------------------
    //region Sync

    /**
     * Class to fetch all the surveys and save it in the locally storage
     */
    private class Sync extends AsyncTask<String, Void, String> {


        /**
         * Builds the list request by filling the $...$ placeholders with config values;
         * String.replace throws on a null replacement, so each of these config getters must return
         * non-null. The log line adds getBaseURL in front, but get receives only the query string.
         */
        @Override
        protected String doInBackground(String... args) {
        /* Get xml surveys dynamically */
            String url_custom =
                    "?Request=[surveylist=true;IDCustomer=$IDCOSTUMER$;IDValidation=$IDVALIDATION$;IDAsset=$IDASSET$;Date=$DATE$;APPVersion=$APPVERSION$;RFormat=XML;]";

            //Load enviroment config
            url_custom = url_custom.replace("$IDASSET$", config.getIDAsset());
            url_custom = url_custom.replace("$DATE$", config.getDate());
            url_custom = url_custom.replace("$APPVERSION$", config.getAppVersion());
            url_custom = url_custom.replace("$IDVALIDATION$", config.getIDValidation());
            url_custom = url_custom.replace("$IDCOSTUMER$", config.getIDCustomer());

            Utils.print("URL: " + SurveysManager.getConfig().getBaseURL() + url_custom);

            //Request survey
            try {
                BewareConnect.get(url_custom, null, new TextHttpResponseHandler() {

                    // Local data is cleared first, before the new list is parsed and each survey
                    // is downloaded again.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {

                        /* clean current surveys */
                        Data.getInstance().cleanDatabase();

                        /* Process survey */
                        Utils.print("Got: " + responseString);

                        Gson gson = new Gson();
                        // The body is read as JSON into SurveyListResponse; getSurveys must return
                        // a non-null list, since iterator() is called on it directly.
                        SurveyListResponse response = gson.fromJson(responseString, SurveyListResponse.class);
                        ArrayList<SurveyItem> surveys = response.getSurveys();

                        Iterator<SurveyItem> iterator = surveys.iterator();

                        // Starts the chain: fetchSurvey handles one item and calls itself again
                        // from that item's success callback, so the downloads of one Sync run one
                        // after another; an empty list posts SMFetchSurveys(true) at once.
                        fetchSurvey(iterator);

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A failed list request posts false, starts no survey downloads and leaves
                        // local data as it was.
                        EventBus.getDefault().post(new SMFetchSurveys(false));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new SMFetchSurveys(false));
            }

            // The null return carries no result; the outcome reaches listeners only as
            // SMFetchSurveys events.
            return null;

        }

    }

    /**
     * Refreshes the stored SurveyItem list without downloading survey bodies, and reports back
     * through two Runnables instead of the EventBus; either Runnable may be null.
     */
    private class SyncSurveysList extends AsyncTask<String, Void, String> {

        private Runnable complete;
        private Runnable error;

        public SyncSurveysList(Runnable complete, Runnable error) {
            this.complete = complete;
            this.error = error;
        }


        @Override
        protected String doInBackground(String... args) {

            // Items are deleted and block records recalculated before the request, so when the
            // request fails the stored item list stays empty.
            Data.getInstance().deleteAllSurveyItems();
            Data.getInstance().recalculateBlockedSurveys();

            // Same request string as Sync, with the same rule that the config values must be
            // non-null.
            String url_custom =
                    "?Request=[surveylist=true;IDCustomer=$IDCOSTUMER$;IDValidation=$IDVALIDATION$;IDAsset=$IDASSET$;Date=$DATE$;APPVersion=$APPVERSION$;RFormat=XML;]";

            //Load enviroment config
            url_custom = url_custom.replace("$IDASSET$", config.getIDAsset());
            url_custom = url_custom.replace("$DATE$", config.getDate());
            url_custom = url_custom.replace("$APPVERSION$", config.getAppVersion());
            url_custom = url_custom.replace("$IDVALIDATION$", config.getIDValidation());
            url_custom = url_custom.replace("$IDCOSTUMER$", config.getIDCustomer());

            Utils.print("URL: " + SurveysManager.getConfig().getBaseURL() + url_custom);

            //Request surveys List
            try {

                BewareConnect.get(url_custom, null, new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {

                        /* Process survey */
                        Utils.print("Got: " + responseString);

                        Gson gson = new Gson();
                        SurveyListResponse response = gson.fromJson(responseString, SurveyListResponse.class);
                        ArrayList<SurveyItem> surveys = response.getSurveys();

                        // Only items that Data reports as blocked reach the inner checks; of
                        // those, completed ones are tested first and then ones blocked forever,
                        // and neither kind is saved.
                        for (SurveyItem item : surveys) {
                            if (Data.getInstance().isSurveyBlocked(item.getId())) {
                                if (Data.getInstance().isSurveyCompleted(item.getId())) {
                                    Utils.print("REJECTIG survey " + item.getName() +
                                            " because user already answered.");
                                } else if (Data.getInstance().isBlockedForever(item.getId())) {
                                    Utils.print("REJECTIG survey " + item.getName() +
                                            " because user didn't wanted to answer ever.");
                                } else {
                                    Utils.print("REJECTIG survey " + item.getName() +
                                            " because user didn't wanted to answer in the last " +
                                            "24h.");
                                    item.save();
                                }
                            } else {
                                Utils.print("ACCEPTING survey " + item.getName() + "!");
                                item.save();
                            }
                        }


                        // complete runs from the success callback after every item has been
                        // handled, so the caller sees the saved list at that point.
                        if (complete != null) {
                            complete.run();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Utils.print("Fetch list Failed");

                        // error runs on a failed request and, in the catch below, on an exception
                        // while starting it; in both cases complete is not called.
                        if (error != null) {
                            error.run();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Utils.print("Fetch list exception");

                if ( error != null ) {
                    error.run();
                }
            }

            return null;

        }

    }

    /**
     * Each call takes one item from the shared iterator, so the chain ends after the last item or
     * at the first failure; nothing else should advance this iterator while the chain runs.
     */
    private void fetchSurvey(final Iterator<SurveyItem> iterator) {


        // Reached only after every item was parsed without error, so true is posted once per
        // successful Sync.
        if (!iterator.hasNext()) {
            EventBus.getDefault().post(new SMFetchSurveys(true));
            return;
        }

        final SurveyItem item = iterator.next();
        Utils.print("\n********\n** SUrvey: " + item.getName() + " ********\n***********\n");


        String url_survey = item.getAccess_url();

        // Fills the item's URL placeholders from config; replace is literal, so the brackets need
        // no escaping. For example an access URL ending in ?a=[@ida]&l=[@lan], with IDAsset 7 and
        // language pt, becomes ?a=7&l=pt, and placeholders not in the URL are simply left out.
        String url = url_survey.replace("[@ida]", getConfig().getIDAsset());
        url = url.replace("[@dat]", getConfig().getDate());
        url = url.replace("[@lan]", getConfig().getLanguage());
        url = url.replace("[@apv]", getConfig().getAppVersion());
        // The anonymous handler needs a final copy of the URL to log it on failure.
        final String finalCustomURL = url;
        BewareConnect.get(url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                SAXParserFactory fabrica = SAXParserFactory.newInstance();
                try {
                    SAXParser parser = fabrica.newSAXParser();
                    XMLReader leitor = parser.getXMLReader();
                    // SurveyParser receives the item together with the SAX events; getSurvey reads
                    // a Survey back from Data by the item's id right after the same kind of parse.
                    SurveyParser surveyXMLParser = new SurveyParser(item);
                    leitor.setContentHandler(surveyXMLParser);
                    InputSource is = new InputSource(new ByteArrayInputStream(responseBody));

                    leitor.parse(is);

                    // The next item is requested only after this one has been parsed, which keeps
                    // the chain sequential.
                    fetchSurvey(iterator);

                } catch (Exception e) {
                    // Any exception, including a parse error or a null body reaching
                    // ByteArrayInputStream, stops the chain: the remaining items are not fetched
                    // and a single false is posted.
                    Log.e(TAG, e.getMessage(), e);
                    EventBus.getDefault().post(new SMFetchSurveys(false));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                  Throwable throwable) {
                // errorResponse is null when no response was received at all
                Log.e(TAG, "Failed " + statusCode + " " + (errorResponse == null ? "" : new String(errorResponse)) + " - " + finalCustomURL);
                // A failed download also ends the chain with one false event.
                EventBus.getDefault().post(new SMFetchSurveys(false));
            }
        });

    }

    //endregion



    //-------------------------------
    //region Get Survey by SurveyItem - Only Accessible Publicly

    public interface RunnableWithSurvey
    {
        /**
         * Receives the fetched Survey, or null when the download fails or Data has no survey under
         * the item's id.
         */
        void run(Survey survey);
    }

    /**
     * Fixes the URL (replace of [@xxx]'s) and downloads the xml from the given URL
     * @param item
     * @param runnable
     */
    public static void getSurvey(final SurveyItem item, final RunnableWithSurvey runnable) {

        Utils.print("\n********\n** SUrvey: " + item.getName() + " ********\n***********\n");

        // Handles a single item, posts no events and clears nothing; the config must be set, since
        // getConfig is read without a null check.
        String url = item.getAccess_url();

        url = url.replace("[@ida]", getConfig().getIDAsset());
        url = url.replace("[@dat]", getConfig().getDate());
        url = url.replace("[@lan]", getConfig().getLanguage());
        url = url.replace("[@apv]", getConfig().getAppVersion());

        final String finalCustomURL = url;
        BewareConnect.get(url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                SAXParserFactory fabrica = SAXParserFactory.newInstance();
                try {
                    SAXParser parser = fabrica.newSAXParser();
                    XMLReader leitor = parser.getXMLReader();
                    SurveyParser surveyXMLParser = new SurveyParser(item);
                    leitor.setContentHandler(surveyXMLParser);
                    InputSource is = new InputSource(new ByteArrayInputStream(responseBody));

                    leitor.parse(is);

                    // The survey is read back from Data after parsing, so the callback can still
                    // receive null if nothing is stored under this id.
                    Survey survey = Data.getInstance().getSurveyByID(item.getId());
                    Utils.print("Survey fetched is null? " + (survey == null));
                    if (runnable != null) {
                        runnable.run(survey);
                    }

                } catch (Exception e) {
                    // An exception here only prints its trace, and the runnable is not called in
                    // that case.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                  Throwable throwable) {
                // errorResponse is null when no response was received at all
                Log.e(TAG, "Failed " + statusCode + " " + (errorResponse == null ? "" : new String(errorResponse)) + " - " + finalCustomURL);
                // the caller is told, as when the survey is not found
                if (runnable != null) {
                    runnable.run(null);
                }
            }
        });

    }

    //endregion


}

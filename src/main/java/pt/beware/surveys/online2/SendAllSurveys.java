/*
 * Sends each locally stored survey response on a background thread by issuing a GET to its saved
 * URL, one request for each record Data returns. A record is deleted only when its request
 * succeeds with a non-null body, so failed sends stay stored for a later run. When the constructor
 * flag is true, each request's outcome is also posted on the EventBus as an SMSubmitMessage, so
 * listeners get one message per record rather than one summary.
 */
package pt.beware.surveys.online2;

import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;

import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.UrlResponse;
import pt.beware.surveys.messages.SMSubmitMessage;
import pt.beware.surveys.misc.BewareConnect;
import pt.beware.surveys.utils.Utils;

public class SendAllSurveys extends Thread{

    private static final String TAG = "beware." + SendAllSurveys.class;

    private boolean shouldNotify;


    public SendAllSurveys(boolean shouldNotify) {

        this.shouldNotify = shouldNotify;

    }

    @Override
    public void run() {

        //send all surveys
        for (final UrlResponse urlResponse : Data.getInstance().getURLResponses()) {

            // Each handler captures its own urlResponse, so a callback deletes the record that
            // produced its request and no other.
            BewareConnect.get(urlResponse.getUrl(), null, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {

                    if ( responseString == null ) {
                        Utils.print("Survey NOT sent! response null");
                    } else {
                        Utils.print("Survey sent! response: " + responseString);

                        //if survey was sent successfully, delete it from the database
                        urlResponse.delete();
                    }

                    if ( shouldNotify ) {
                        EventBus.getDefault().post(new SMSubmitMessage(responseString != null));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e(TAG, "FAIL", throwable);

                    if ( shouldNotify ) {
                        EventBus.getDefault().post(new SMSubmitMessage(false));
                    }
                }
            });
        }

    }
}

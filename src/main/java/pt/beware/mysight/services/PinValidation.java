package pt.beware.mysight.services;

import android.content.SharedPreferences;

import com.renleren.common.CFApp;

import org.joda.time.LocalDate;

import bolts.Continuation;
import bolts.Task;
import pt.beware.RouteCore.Sync.MySightApi2;

/**
 * A route's PIN, checked by the content server. A PIN the server accepts opens the route for the
 * rest of that day.
 */
public class PinValidation {

    public enum State { VALID, INVALID }

    static class PinJSON {
        boolean valid;
    }

    private final int routeOriginalId;

    public PinValidation(int routeOriginalId) {
        this.routeOriginalId = routeOriginalId;
    }

    private static SharedPreferences preferences() {
        return CFApp.getUserPreferences("PinValidation");
    }

    private String key() {
        return "route_" + routeOriginalId;
    }

    /** VALID when the server accepted a PIN for this route today. */
    public State isValidToday() {
        String day = preferences().getString(key(), null);
        return LocalDate.now().toString().equals(day) ? State.VALID : State.INVALID;
    }

    /** The server's answer for this route and PIN; an accepted PIN is kept for today. */
    public Task<Boolean> validatePin(String pin) {
        return MySightApi2.Get().get("validatepin=true;routeid=" + routeOriginalId + ";pin=" + pin, PinJSON.class)
                .onSuccess(new Continuation<PinJSON, Boolean>() {
                    @Override
                    public Boolean then(Task<PinJSON> task) throws Exception {
                        boolean valid = task.getResult().valid;
                        if (valid) preferences().edit().putString(key(), LocalDate.now().toString()).commit();
                        return valid;
                    }
                });
    }
}

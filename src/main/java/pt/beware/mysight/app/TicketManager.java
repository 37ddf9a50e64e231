/*
 * Accepts a ticket code that is 18 characters long, or "18" on a test device, and parses as a
 * long. An accepted code stores an expiry that hasValidTicket checks against the current time.
 */
package pt.beware.mysight.app;

import com.renleren.common.CFApp;

import org.joda.time.LocalDate;

import pt.beware.mysight.UserPreferences;

public class TicketManager {

    public static boolean hasValidTicket() {
        return System.currentTimeMillis() < UserPreferences.getValidTicketUntil();
    }

    public static boolean isTicketValid(String code) {
        if (code.length() == 18
                || (CFApp.isTestDevice() && code.equals("18"))) {
            try {
                Long.parseLong(code);
                // The expiry is midnight at the start of the day two days ahead, in the default
                // zone; for example, a code accepted at any hour on day 10 stays valid until day
                // 12 begins.
                UserPreferences.setValidTicketUntil(new LocalDate().plusDays(2).toDate().getTime());
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

}

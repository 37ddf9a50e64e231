/*
 * Opens the route PIN dialog and both ticket dialogs by calling their factory methods directly,
 * and checks that each refuses what it is given. A PIN is sent to the content server and refused;
 * with the server stopped, a second PIN ends in an error, and the callback that would open the
 * route never runs. Tickets are refused both in Home's dialog and in the settings dialog, by the
 * positive button and by the keyboard's Done action, after which no ticket is valid and no mp3 is
 * stored.
 */
package pt.beware.mysight.settings;

import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.PinValidationDialog;
import pt.beware.mysight.app.Home;
import pt.beware.mysight.app.TicketManager;
import pt.beware.mysight.info.FromHome;
import pt.beware.mysight.routes.RouteListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The route PIN dialog and the ticket dialogs, which nothing opens in this build. */
public class PinAndTicketTest extends FromHome {

    /**
     * Fills the EditText found in the open dialog and submits it through the Done editor action,
     * as the keyboard's Done key would.
     */
    private void enter(String text) {
        EditText field = find(host.dialog().getWindow().getDecorView(), EditText.class);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.settle();
    }

    /** Enters an invalid ticket with the dialog's Done button, or else with the keyboard's. */
    private void refused(String ticket, boolean doneButton) {
        if (doneButton) {
            find(host.dialog().getWindow().getDecorView(), EditText.class).setText(ticket);
            ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.settle();
        } else {
            enter(ticket);
        }
        // Either way of submitting must show the refusal text.
        assertTrue(host.texts().contains("Invalid ticket."));
    }

    @Test
    public void pinAndTicketsAreRefused() throws Exception {
        host.click("start_img");
        assertTrue(host.current() instanceof RouteListActivity);
        AtomicBoolean opened = new AtomicBoolean();
        // Route id 1; the callback records whether the route would be opened after a valid PIN.
        PinValidationDialog.createRoutePinDialog(host.current(), 1, () -> opened.set(true));
        host.settle();
        assertTrue(host.texts().contains("Enter the PIN for this route."));
        enter("1234");
        host.await("the refusal", () -> host.texts().contains("Invalid PIN."));
        // The request log must hold the validation call with route 1 and PIN 1234; the whole log
        // is the failure message.
        assertTrue(servers.content.requests().toString(), servers.content.requests().stream()
                .anyMatch(r -> r.startsWith("validatepin=true;routeid=1;pin=1234;")));
        // With the server stopped, the next PIN gets no answer and the dialog shows an error
        // instead of a refusal.
        servers.content.stop();
        enter("5678");
        host.await("the error", () -> host.texts().contains("Error"));
        // Neither the refusal nor the error ran the open-route callback.
        assertFalse(opened.get());
        host.dialog().dismiss();
        host.back();

        // Home's static ticket dialog, shown on the Home screen that back has reached.
        Home.showInsertTicketNumberDialog((MySightActivity) host.current());
        host.settle();
        assertTrue(host.texts().containsAll(Arrays.asList("Enter your ticket number", "Done")));
        refused("1234", true);
        host.dialog().dismiss();
        host.click("settings_img");
        ((SettingsActivity) host.current()).createInsertTicketNumberDialog(host.current()).show();
        host.settle();
        assertTrue(host.texts().contains("Done"));
        // Seventeen digits and a letter, refused once through the button and once through the
        // keyboard.
        refused("12345678901234567x", true);
        refused("12345678901234567x", false);
        assertFalse(TicketManager.hasValidTicket());
        // The refused tickets left no audio behind: the external files directory holds no mp3.
        assertEquals(0, host.current().getExternalFilesDir(null).listFiles((File dir, String name) -> name.endsWith(".mp3")).length);
    }
}

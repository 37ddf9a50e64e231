/*
 * Holds the user-visible strings of the game as public mutable fields and exposes one current set
 * through the static t and setTranslations. The no-argument constructor leaves each field equal to
 * its own key name. The Resources constructor replaces most fields with default texts from the
 * app's string resources. t returns null until setTranslations is called, so a set must be
 * installed before any code reads one.
 */
package pt.beware.bewaregameengine.lib.game;

import android.content.res.Resources;

import pt.beware.bewaregameengine.lib.R;

public final class Translations
{
    /**
     * One process-wide current set. Replacing it affects every later t() call, while code still
     * holding the old reference keeps the old texts.
     */
    private static Translations currentInstance;

    /**
     * Each default equals the field's own name, so a field that was never translated shows its
     * key.
     */
    public String play = "play";
    public String prizes = "prizes";
    public String winnings = "winnings";
    public String start_game = "start_game";
    public String starting_game = "starting_game";
    public String sorry = "sorry";
    public String game_not_available = "game_not_available";
    public String prizes_left = "prizes_left";
    public String obtain = "obtain";
    public String points = "points";
    public String updating_game = "updating_game";
    public String credits = "credits";
    public String prize = "prize";
    public String point_with_prize = "point_with_prize";
    public String sending_data = "sending_data";
    public String data_sent_go_to_the_support = "data_sent_go_to_the_support";
    public String unable_send_data_try_again_screen = "unable_send_data_try_again_screen";
    public String try_again = "try_again";
    public String game_ended = "game_ended";
    public String close = "close";
    public String ticket_number = "ticket_number";
    public String start = "start";
    public String indicate_ticket_number = "indicate_ticket_number";
    public String enter_ticket_number = "enter_ticket_number";
    public String invalid_number = "invalid_number";
    public String claim_prize = "claim_prize";
    public String fill_personal_details = "fill_personal_details";
    public String name = "name";
    public String email = "email";
    public String phone = "phone";
    public String send = "send";
    public String cancel_the_prize_claim = "cancel_the_prize_claim";
    public String no_prizes_available = "no_prizes_available";
    public String cancel = "cancel";
    public String yes = "yes";
    public String no = "no";
    public String ok = "ok";
    public String want_to_exit_game = "want_to_exit_game";
    public String exit = "exit";
    public String getting_points = "getting_points";

    /**
     * Keeps the key-name defaults in every field; for example, play reads "play".
     */
    public Translations()
    {

    }

    /**
     * Default values for Translations from strings.xml
     */
    public Translations(Resources resources)
    {
        // Only some fields are assigned here. winnings, starting_game, sorry, game_not_available,
        // obtain, prize, point_with_prize, sending_data, unable_send_data_try_again_screen,
        // try_again, game_ended, invalid_number and no_prizes_available keep their key-name
        // defaults.
        cancel_the_prize_claim = resources.getString(R.string.default_exit_confirmation_message);
        claim_prize = resources.getString(R.string.default_claim_bt);
        close = resources.getString(R.string.default_prize_popup_ok);
        credits = resources.getString(R.string.default_game_credits);
        data_sent_go_to_the_support = resources.getString(R.string.default_prize_claimed_ingame);
        email = resources.getString(R.string.default_user_email_hint);
        enter_ticket_number = resources.getString(R.string.default_games_ticket_nr_label);
        exit = resources.getString(R.string.default_game_exit);
        fill_personal_details = resources.getString(R.string.default_user_details_title);
        getting_points = resources.getString(R.string.default_game_places_msg);
        // Reads the same resource as enter_ticket_number, so both fields hold the same text.
        indicate_ticket_number = resources.getString(R.string.default_games_ticket_nr_label);
        name = resources.getString(R.string.default_user_name_hint);
        phone = resources.getString(R.string.default_user_phone_hint);
        play = resources.getString(R.string.default_game_play);
        points = resources.getString(R.string.default_game_points);
        prizes = resources.getString(R.string.default_game_prizes);
        prizes_left = resources.getString(R.string.default_available_message);
        send = resources.getString(R.string.default_confirm_claim_bt);
        start = resources.getString(R.string.default_games_choose_ticket_ok);
        start_game = resources.getString(R.string.default_start_game_popup_label);
        ticket_number = resources.getString(R.string.default_games_choose_ticket_hint);
        updating_game = resources.getString(R.string.default_game_changed_info);
        want_to_exit_game = resources.getString(R.string.default_exit_confirmation_message2);

        cancel = resources.getString(R.string.default_games_choose_ticket_cancel);
        yes = resources.getString(R.string.default_exit_confirmation_yes);
        no = resources.getString(R.string.default_exit_confirmation_no);
        // Reads the same resource as start, so ok and start show the same text.
        ok = resources.getString(R.string.default_games_choose_ticket_ok);
    }

    /**
     * Returns null until setTranslations has installed a set.
     */
    public static Translations t()
    {
        return currentInstance;
    }

    public static void setTranslations(Translations t)
    {
        currentInstance = t;
    }
}

/*
 * Holds a published game's fields, each stored as a column through ORMLite, plus the prize list
 * that arrives with it from the server. save hands the game to GameDatabase and then stores each
 * of those prizes with this game as parent. Prizes read back later come from GameDatabase, not
 * from the list.
 */
package pt.beware.bewaregameengine.lib.game;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

/**
 * The published game (server JSON), stored in GameDatabase with its prizes.
 */
@DatabaseTable
public class Game {
    /**
     * The server's id is the primary key as given; ORMLite does not generate it.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private String instructions;
    @DatabaseField
    private String fileName;
    @DatabaseField
    private String fileNameActiveIcon;
    @DatabaseField
    private String fileNameInactiveIcon;
    /**
     * The start and end dates stay the strings received; nothing here parses them.
     */
    @DatabaseField
    private String startDate;
    @DatabaseField
    private String endDate;
    @DatabaseField
    private int numberCredits;
    @DatabaseField
    private int version;
    /** The prizes as the server sends them; save() stores them. */
    private ArrayList<Prize> prizes;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileNameActiveIcon() {
        return fileNameActiveIcon;
    }

    public void setFileNameActiveIcon(String fileNameActiveIcon) {
        this.fileNameActiveIcon = fileNameActiveIcon;
    }

    public String getFileNameInactiveIcon() {
        return fileNameInactiveIcon;
    }

    public void setFileNameInactiveIcon(String fileNameInactiveIcon) {
        this.fileNameInactiveIcon = fileNameInactiveIcon;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public int getNumberCredits() {
        return numberCredits;
    }

    public void setNumberCredits(int numberCredits) {
        this.numberCredits = numberCredits;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Stores the game, and the prizes that came with it from the server as its prizes.
     */
    public void save() {
        // The game is stored before its prizes, which point at it through setParent.
        GameDatabase.saveGame(this);
        // A game read from the database has a null list, which yields no prizes, so saving it
        // again stores only the game.
        for (Prize p : getPrizesFromJsonResponse()) {
            p.setParent(this);
            p.savePrize();
        }
    }

    /** The stored prizes. */
    public ArrayList<Prize> getPrizes() {
        // GameDatabase.getPrizes takes no argument, so the result does not depend on this game's
        // id.
        return GameDatabase.getPrizes();
    }

    /** The prizes of the server's answer; empty for a game read from the database. */
    public Iterable<Prize> getPrizesFromJsonResponse() {
        // An empty list instead of null lets callers loop without a check.
        return prizes != null ? prizes : new ArrayList<Prize>();
    }
}

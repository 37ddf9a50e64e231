/*
 * Prize row filled from server JSON and mapped by ORMLite, with the server's id as primary key, so
 * saving a prize whose id is already stored replaces that row. savePrize and deletePrize hand the
 * object to GameDatabase, which must have been initialised. parent is a foreign key: only the
 * Game's id is stored in this row.
 */
package pt.beware.bewaregameengine.lib.game;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A prize of the game (server JSON), stored in GameDatabase under the server's id.
 */
@DatabaseTable
public class Prize {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private String fileName;
    /** Days the winner has to claim it; negative: no limit. */
    @DatabaseField
    private int nDaysToClaim;
    @DatabaseField
    private int quantity;
    @DatabaseField
    private int available;
    /**
     * Stored as the game's id; a prize read back holds a Game object with only its id filled
     * unless it is refreshed.
     */
    @DatabaseField(foreign = true)
    private Game parent;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getFileName() {
        return fileName;
    }

    public int getnDaysToClaim() {
        return nDaysToClaim;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getAvailable() {
        return available;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    public void setParent(Game parent) {
        this.parent = parent;
    }

    public void savePrize() {
        // createOrUpdate by id, so this both inserts new prizes and updates stored ones.
        GameDatabase.savePrize(this);
    }

    public void deletePrize() {
        GameDatabase.deletePrize(this);
    }
}

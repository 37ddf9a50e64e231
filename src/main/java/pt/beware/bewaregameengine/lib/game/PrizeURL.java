/*
 * Stores a won prize as an ORMLite table row: its URL, name and description, point and prize ids,
 * image name and URL, redeemed flag, owning user, and win and expiry dates. Instances persist
 * themselves through GameDatabase, and save picks update or create by first asking whether the row
 * exists. The two dates are stored as serialized Calendar objects, not as a date column type.
 */
package pt.beware.bewaregameengine.lib.game;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;

@DatabaseTable
public class PrizeURL
{
    /**
     * Matches the redeemed field's name, which ORMLite uses as its column name by default, so
     * queries can refer to that column by this constant.
     */
    public static final String REDEEMED = "redeemed";

    /**
     * Generated by the database on insert, so an object that has not been created yet holds 0.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private String url;
    @DatabaseField
    private String pointID;
    @DatabaseField
    private String prize_image_name;
    @DatabaseField
    private String prize_image_url;
    @DatabaseField
    private int prizeID;
    @DatabaseField
    private boolean redeemed;
    @DatabaseField
    private int userID;

    /**
     * DataType.SERIALIZABLE stores the Calendar as serialized bytes, so SQL cannot compare or sort
     * this column as a date.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Calendar winDate;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Calendar expirationDate;

    /**
     * ORMLite uses this no-argument constructor to build objects for rows it reads. It stamps
     * winDate with the current time, and loaded rows then overwrite it with the stored value.
     * expirationDate starts as null.
     */
    public PrizeURL()
    {
        winDate = Calendar.getInstance();
        expirationDate = null;
    }

    /**
     * Unlike the no-argument constructor, this one and the four-argument one leave winDate null.
     */
    public PrizeURL(String url)
    {
        this.url = url;
    }

    public PrizeURL(String url, int prizeID, boolean redeemed,int userID)
    {
        this.url = url;
        this.prizeID = prizeID;
        this.redeemed = redeemed;
        this.userID = userID;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public int getId()
    {
        return id;
    }

    /**
     * Removes this object's row through GameDatabase; the Java object itself keeps its field
     * values.
     */
    public void delete()
    {
        GameDatabase.deletePrizeURL(this);
    }

    /**
     * Acts as an upsert: update when GameDatabase reports that the row exists, insert otherwise.
     */
    public void save()
    {
        if (GameDatabase.exists(this))
        {
            GameDatabase.updatePrizeURL(this);
        }
        else
        {
            GameDatabase.createPrizeURL(this);
        }
    }

    public int getPrizeID()
    {
        return prizeID;
    }

    public void setPrizeID(int prizeID)
    {
        this.prizeID = prizeID;
    }

    public String getPrizeImageName()
    {
        return prize_image_name;
    }

    public void setPrizeImageName(String prizeImageName)
    {
        prize_image_name = prizeImageName;
    }

    public String getPrizeImageUrl()
    {
        return prize_image_url;
    }

    public void setPrizeImageUrl(String prizeImageUrl)
    {
        prize_image_url = prizeImageUrl;
    }

    public Calendar getWinDate()
    {
        return winDate;
    }

    public void setWinDate(Calendar winDate)
    {
        this.winDate = winDate;
    }

    public boolean isRedeemed()
    {
        return redeemed;
    }

    public void setRedeemed(boolean redeemed)
    {
        this.redeemed = redeemed;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getPointID()
    {
        return pointID;
    }

    public void setPointID(String pointID)
    {
        this.pointID = pointID;
    }

    public Calendar getExpirationDate()
    {
        return expirationDate;
    }

    public void setExpirationDate(Calendar expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    public int getUserID()
    {
        return userID;
    }

    public void setUserID(int userID)
    {
        this.userID = userID;
    }
}

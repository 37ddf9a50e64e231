/*
 * Holds a name code, a description code, an icon and a multimedia value. The name and description
 * getters translate their codes through Localization on every call, and the icon getter turns a
 * blank or whitespace-only icon into null.
 */
package pt.beware.RouteCore;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.Localization;

public class AdditionalInfo implements Serializable {
    private String nameCode;

    private String descriptionCode;

    private int id;

    private String icon;

    private String multimedia;
    
    public String getName() {
        return Localization.t(nameCode);
    }

    public String getDescription() {
        return Localization.t(descriptionCode);
    }

    public String getMultimedia() {
        return multimedia;
    }

    public String getIcon() {
        return StringUtils.stripToNull(icon);
    }
}

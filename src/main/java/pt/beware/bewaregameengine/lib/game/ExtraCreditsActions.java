/*
 * Carries one boolean per extra-credits action, each false until set; every accessor only reads or
 * writes its own flag, and the names keep the fields' upper case, as in isLIKE and setLIKE.
 */
package pt.beware.bewaregameengine.lib.game;

/**
 * The extra-credits actions (like, share, ticket, rflex), one flag each.
 */
public class ExtraCreditsActions {
    private boolean LIKE;
    private boolean SHARE;
    private boolean MYRNETICKET;
    private boolean RFLEX;

    public boolean isLIKE() {
        return LIKE;
    }

    public void setLIKE(boolean like) {
        LIKE = like;
    }

    public boolean isSHARE() {
        return SHARE;
    }

    public void setSHARE(boolean share) {
        SHARE = share;
    }

    public boolean isMYRNETICKET() {
        return MYRNETICKET;
    }

    public void setMYRNETICKET(boolean myrneticket) {
        MYRNETICKET = myrneticket;
    }

    public boolean isRFLEX() {
        return RFLEX;
    }

    public void setRFLEX(boolean rflex) {
        RFLEX = rflex;
    }
}

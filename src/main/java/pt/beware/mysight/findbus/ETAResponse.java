/*
 * Holds one line ID with its next-stop arrival time, plus a list type.
 */
package pt.beware.mysight.findbus;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class ETAResponse {

    public static class ETAResponseJSON extends ArrayList<ETAResponse> {
    }
    int LineId;
    String NextStop_ETA;

    public ETAResponse() {
    }
}

/*
 * Holds the roadbook list and translations of a listing response and, once deserialised, runs each
 * roadbook's post-JSON step.
 */
package pt.beware.RouteCore.Sync;

import com.renleren.common.utils.JSONDeserializable;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Roadbook;
import pt.beware.common.TranslationsJSON;

/**
 * Helper class to obtain the roadbook listing from API2.
 */
public class RoadbooksJSON implements JSONDeserializable {

    ArrayList<Roadbook> roadbooks;
    TranslationsJSON translations;

    public List<Roadbook> getRoadbooks() {
        return roadbooks;
    }

    public TranslationsJSON getTranslations() {
        return translations;
    }

    @Override
    public void afterDeserialization() {
        // Runs after the fields are filled, in list order, one call per roadbook.
        for (Roadbook roadbook : roadbooks) {
            roadbook.performAfterJSONSerialization();
        }
    }
}

package io.pellatro.mapwizesdk.api;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What venues, places and place lists have in common: ids, names, an icon, free data and their
 * texts in each language.
 */
public abstract class PellatroObject {
    String id;
    String name;
    String alias;
    String iconUrl;
    JSONObject data;
    List<Translation> translations = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public JSONObject getData() {
        return data;
    }

    public List<Translation> getTranslations() {
        return translations;
    }

    /**
     * The translation in that language, null when there is none.
     */
    public Translation getTranslation(String language) {
        for (Translation translation : translations) {
            if (translation.getLanguage() != null && translation.getLanguage().equals(language)) {
                return translation;
            }
        }
        return null;
    }
}

/*
 * Lets subclasses read one top-level field from a JSON document, which Gson parses from scratch on
 * every call.
 */
package cool.taomu.indexed.impl;

import com.google.gson.Gson;
import java.util.Map;

public abstract class Indexed {
    /**
     * Returns the document's top-level field keyField as the JSON parser gives it: a JSON string
     * gives a String, a number a Double, a missing field null.
     */
    public Object getKeyPath(final String keyField, final String json) {
        // Only top-level keys are looked up, so a nested field cannot be reached this way.
        final Map<?, ?> document = new Gson().fromJson(json, Map.class);
        return document.get(keyField);
    }
}

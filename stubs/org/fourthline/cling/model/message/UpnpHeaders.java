// Stand-in for Cling's org.fourthline.cling.model.message.UpnpHeaders: request headers by name.
package org.fourthline.cling.model.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class UpnpHeaders extends LinkedHashMap<String, List<String>> {

    public void add(String key, String value) {
        // Case-sensitive keys here, unlike Cling's case-insensitive header names.
        List<String> values = get(key);
        if (values == null) {
            values = new ArrayList<>();
            put(key, values);
        }
        values.add(value);
    }
}

/*
 * Turns combo items into their locale name and back, using a name map that toString fills as it
 * runs.
 */
package uz.akfadealer.desktop.common.widgets.combo;

import java.util.HashMap;
import java.util.Map;

import javafx.util.StringConverter;

public class MyComboBoxConverter<T extends MyComboBoxObject> extends StringConverter<T> {
    private Map<String, T> map = new HashMap<>();

    public String toString(T object) {
        if (object != null) {
            String name = object.nameWithLocale();
            map.put(name, object);
            return name;
        } else
            return null;
    }

    /**
     * Only names that toString has already produced resolve to an item; an unseen or null string
     * gives null. Two items with the same name share one entry, and the later one wins.
     */
    public T fromString(String string) {
        if (string != null && map.containsKey(string))
            return map.get(string);
        else
            return null;
    }
}

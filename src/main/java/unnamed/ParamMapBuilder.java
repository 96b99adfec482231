package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ParamMapBuilder {

    private ParamMapBuilder() {
    }

    /** A map of the given key, value pairs, in order. */
    public static Map<String, String> build(String... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }
}

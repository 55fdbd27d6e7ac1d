/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.data.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.Map;

public class JSONUtils {
    public static final Type MAP_TYPE_TOKEN = new TypeToken<Map<String, Object>>() {}.getType();

    public static Map<String, Object> parseMap(Gson gson, Reader reader) {
        return gson.fromJson(reader, MAP_TYPE_TOKEN);
    }
}

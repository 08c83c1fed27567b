package robot.kidsmind.com.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Maps JSON onto entity classes by field name, so the entity fields carry the JSON keys.
 */
public class GsonUtil {
    private static final Gson gson = new Gson();

    /**
     * Returns null for null, empty or malformed JSON. Keys without a field are ignored and fields
     * without a key keep their defaults.
     */
    public static <T> T parse(String json, Class<T> clazz) {
        try {
            return gson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }
}

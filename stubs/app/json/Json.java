// Stand-in for the JSON library behind app.json (not served): parses to maps, lists, Long, Double, String and Boolean, and writes them, through Gson.
package app.json;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Json {

    private static final Gson GSON = new Gson();

    public static Object parse(String json) {
        return json == null ? null : convert(JsonParser.parseString(json));
    }

    public static Object parse(Reader reader) {
        return convert(JsonParser.parseReader(reader));
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    private static Object convert(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            JsonObject map = new JsonObject();
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                map.put(e.getKey(), convert(e.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            List<Object> list = new ArrayList<Object>(array.size());
            for (JsonElement e : array) {
                list.add(convert(e));
            }
            return list;
        }
        JsonPrimitive p = element.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            String s = p.getAsString();
            if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
                try {
                    return Long.parseLong(s);
                } catch (NumberFormatException e) {
                    // too long for a long: read as a double
                }
            }
            return p.getAsDouble();
        }
        return p.getAsString();
    }
}

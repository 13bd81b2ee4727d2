// Stand-in for the JSON library's object type under its scrambled name: a map of names to values.
package app.json;

import java.util.LinkedHashMap;

public class c extends LinkedHashMap<String, Object> {
}

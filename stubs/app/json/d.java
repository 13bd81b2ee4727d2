// Stand-in for the JSON library's parser under its scrambled name.
package app.json;

public class d {

    public static Object a(String json) {
        return Json.parse(json);
    }
}

// Stand-in for the JSON library's JsonObject (not served): the object Json.parse gives, written back with toJsonString().
package app.json;

public class JsonObject extends c {

    public String toJsonString() {
        return Json.toJson(this);
    }
}

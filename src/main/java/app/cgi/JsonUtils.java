/*
 * Converts between JSON and model objects with Gson set to read and write only @Expose fields and
 * to emit nulls. It also wraps or inspects the command envelope whose "cmd" array carries requests
 * and results. Empty input and caught parse failures become null or the -99 sentinel instead of an
 * exception.
 */
package app.cgi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import app.device.model.CommandRequest;

public class JsonUtils {


    public static String toJson(Object obj)
    {
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .serializeNulls()
                .create();
        return gson.toJson(obj);
    }

    public static <T> T fromJson(String json, java.lang.Class<T> classOfT)
    {
        if (json==null || json.length()==0)
            return null;

        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .serializeNulls()
                .create();

        T rt;
        try {
            // Malformed JSON yields null, the same result as empty input, so callers cannot tell
            // the two apart.
            rt=gson.fromJson(json, classOfT);
        } catch (JsonSyntaxException e) {
            return null;
        }

        return rt;
    }

    // Returns the first entry of the "cmd" array that has no "id", parsed as classOfT
    public static <T> T parseCommandPayload(String json, java.lang.Class<T> classOfT) {
        if (json==null || json.length()==0)
            return null;

        JsonArray cmdArray;
        try {
            // A top level that is not an object, or a non-object cmd entry reached before a match,
            // throws IllegalStateException and ends in null.
            cmdArray = new JsonParser().parse(json)
                    .getAsJsonObject().getAsJsonArray("cmd");

            if (cmdArray == null) return null;

            for (int i = 0 ; i < cmdArray.size(); i++) {
                JsonObject item = cmdArray.get(i).getAsJsonObject();

                // An entry with "id": null still counts as having an id, because get returns a
                // JsonNull rather than Java null.
                if (item.get("id") == null) {
                    GsonBuilder gsonBuilder =
                            new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
                    gsonBuilder.serializeNulls();
                    Gson gson = gsonBuilder.create();
                    return gson.fromJson(cmdArray.get(i).toString(), classOfT);
                }
            }
            return null; 
        } catch (JsonSyntaxException | IllegalStateException e) {
            return null;
        }
    }

    public static String buildCommandJson(String customer, String id, String sn, String pwd, Object object) {
        // The given object becomes the only element of the request's cmd list and is serialized
        // with the same @Expose-only rules.
        CommandRequest cmdRequest = new CommandRequest(customer, id, sn, pwd);
        cmdRequest.cmd.add(object);
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .serializeNulls()
                .create();
        return gson.toJson(cmdRequest);
    }

    // Returns the first "cmd_result" found in the "cmd" array, or -99
    public static int getCmdResult(String json) {
        if (json==null || json.length()==0)
            return -99;
        try {
            JsonArray cmdArray =
                    new JsonParser().parse(json).getAsJsonObject().getAsJsonArray("cmd");

            if (cmdArray == null) return -99;

            for (int i = 0 ; i < cmdArray.size(); i++) {
                JsonObject item = cmdArray.get(i).getAsJsonObject();
                // Entries without cmd_result, or with an explicit JSON null, are skipped; for
                // example, {"cmd":[{"id":1},{"cmd_result":0}]} returns 0.
                if (item.get("cmd_result") == null || item.get("cmd_result").isJsonNull()) continue;
                return item.get("cmd_result").getAsInt();
            }
            return -99;
        } catch (JsonSyntaxException | IllegalStateException e) {
            return -99;
        }
    }

}

/*
 * Turns a JSON text whose top-level object holds a "search" array into a list of SearchRequest
 * objects. The text is parsed leniently, the array is bound with Gson using only @Expose fields,
 * and entries without a search protocol version get "0". A null or empty string, a missing or
 * empty array, or a syntax error yields an empty list, never null.
 */
package app.device.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class WifiSearchParser {

    public List<SearchRequest> parseSearchResults(String data) {

        List<SearchRequest> listSearch = new ArrayList<>();

        if (data != null && data.length() != 0)	{

            try {
                JsonParser jsonParser = new JsonParser();
                JsonReader reader = new JsonReader(new StringReader(data));
                // Lenient mode accepts relaxed JSON such as unquoted names or single-quoted
                // strings.
                reader.setLenient(true);
                JsonObject obj = jsonParser.parse(reader).getAsJsonObject();
                // A "search" key that is missing or not an array leaves the list empty.
                JsonElement elementBackup = obj.get("search");
                
                if (elementBackup != null && elementBackup.isJsonArray()) {

                    JsonArray arrayBackup = elementBackup.getAsJsonArray();

                    if (arrayBackup.size() == 0) {
                        return listSearch;
                    }

                    // Only SearchRequest fields marked @Expose are bound; other JSON keys are
                    // ignored.
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    SearchRequest[] apArray = gson.fromJson(elementBackup, SearchRequest[].class);

                    for (int index = 0; index < apArray.length; ++index) {
                        SearchRequest ap = apArray[index];
                        if (ap.searchProtocolVersion == null) {
                            ap.searchProtocolVersion = "0";     //If search version is null, we set 0.
                        }
                        listSearch.add(ap);
                    }
                }
            } catch (JsonIOException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return listSearch;
    }
}

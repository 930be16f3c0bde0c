package app.device.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

/**
 * Wrapper methods for JSON parsers.
 */
public class JsonUtils {

	/**
	 * Builds a JSON command request body.
	 *
	 * @param customerName Customer name.
	 * @param uid          User id.
	 * @param mac          MAC address.
	 * @param id           Command id.
	 * @param cmd          Command to issue.
	 * @return JSON command request.
	 */
	public static String buildCommandJson(String customerName, String uid, String mac, String id, Object cmd) {
		// The result has cmd = [{"id": id}, cmd]. For example, id "5" gives
		// "cmd":[{"id":"5"},{...}].
		CommandRequest pOut = new CommandRequest(customerName, uid, mac, id);
		pOut.cmd.add(cmd);
		GsonBuilder builder = new GsonBuilder();
		// Only @Expose fields of cmd are written, so a class without them serialises as {}.
		builder.excludeFieldsWithoutExposeAnnotation();
		builder.serializeNulls();
		Gson gson = builder.create();

		return gson.toJson(pOut);
	}

	public static String toJson(Object pOut) {

		GsonBuilder builder = new GsonBuilder();
		builder.excludeFieldsWithoutExposeAnnotation();
		builder.serializeNulls();
		Gson gson = builder.create();

		return gson.toJson(pOut);
	}

	/**
	 * Builds a JSON command request body without serializing nulls.
	 *
	 * @param customerName Customer name.
	 * @param uid          User id.
	 * @param mac          MAC address.
	 * @param id           Command id.
	 * @param cmd          Command to issue.
	 * @return JSON command request.
	 */
	public static String buildCommandJsonCompact(String customerName, String uid, String mac, String id, Object cmd) {
		// Like buildCommandJson, but null fields are left out entirely.
		CommandRequest pOut = new CommandRequest(customerName, uid, mac, id);
		pOut.cmd.add(cmd);
		GsonBuilder builder = new GsonBuilder();
		builder.excludeFieldsWithoutExposeAnnotation();
		Gson gson = builder.create();

		return gson.toJson(pOut);
	}

	/**
	 * Parses the first command entry without an id into the given type.
	 *
	 * @param jsonString JSON string.
	 * @param type       Command response type.
	 * @return Object of given type or null if none was found or parsing failed.
	 */
	public static <T> T parseCommand(String jsonString, Class<T> type) {

		// Null or empty input returns null without parsing.
		if (jsonString != null && jsonString.length() != 0) {
			JsonParser parser = new JsonParser();
			try {
				// A top level that is not an object throws IllegalStateException. That and syntax
				// errors end in the null return below.
				JsonObject obj = parser.parse(jsonString).getAsJsonObject();
				JsonArray cmd = obj.getAsJsonArray("cmd");

				if (cmd == null) {
					return null;
				} else {
					for (int i = 0; i < cmd.size(); i++){
						JsonObject id = cmd.get(i).getAsJsonObject();
						JsonElement cmdId = id.get("id");
						// The first entry without "id" is taken as the reply, and the id entry is
						// skipped.
						if (cmdId == null) {
							GsonBuilder builder = new GsonBuilder();
							builder.excludeFieldsWithoutExposeAnnotation();
							builder.serializeNulls();
							Gson gson = builder.create();
							return gson.fromJson(cmd.get(i).toString(), type);
						}
					}
				}

			} catch (JsonSyntaxException e) {
			} catch (IllegalStateException e) {
			}
		}

		return null;
	}

	/**
	 * Parses a JSON string into the given type.
	 *
	 * @param jsonString JSON string.
	 * @param type       Target type.
	 * @return Object of given type or null on empty input or a syntax error.
	 */
	public static <T> T parseJson(String jsonString, Class<T> type) {

		if (jsonString == null || jsonString.length() == 0) {
			return null;
		}

		GsonBuilder builder = new GsonBuilder();
		builder.excludeFieldsWithoutExposeAnnotation();
		builder.serializeNulls();
		Gson gson = builder.create();

		T pOut;
		try {
			// Input that is the JSON literal null also yields null here.
			pOut = gson.fromJson(jsonString, type);
		} catch (JsonSyntaxException e) {
			return null;
		}

		return pOut;
	}

	/**
	 * Returns the first "cmd_result" found among the cmd entries, else -99.
	 */
	public static int parseResult(String jsonString) {

		if (jsonString != null && jsonString.length() != 0) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject obj = parser.parse(jsonString).getAsJsonObject();
				JsonArray cmd = obj.getAsJsonArray("cmd");

				if (cmd == null) {
					return -99;
				} else {
					for (int i = 0; i < cmd.size(); i++){
						JsonObject id = cmd.get(i).getAsJsonObject();
						JsonElement cmdResult = id.get("cmd_result");
						if (cmdResult != null && !cmdResult.isJsonNull()) {
							return cmdResult.getAsInt();
						}
					}
				}

			} catch (JsonSyntaxException e) {
			} catch (IllegalStateException e) {
			}
		}

		// -99 also covers empty input, unparsable input and a cmd list with no cmd_result.
		return -99; /* error */
	}
}

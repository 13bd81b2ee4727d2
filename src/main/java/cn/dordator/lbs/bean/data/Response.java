/*
 * Base for server replies: the JSON text must be an object holding a "message" object and an
 * integer "status", which is mapped to a Status, and subclasses read their own fields from the
 * message. One Gson and one JsonParser are created on first use and shared by every response.
 */
package cn.dordator.lbs.bean.data;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public abstract class Response {
	public enum Status {
		UNDEFINED(-16777215), SUCCESS(0);

		/**
		 * Any code other than those of the listed constants, such as 5, gives UNDEFINED.
		 */
		public static Status fromCode(int code){
			for (Status status : Status.values()) {
				if (code == status.code) {
					return status;
				}
			}
			return UNDEFINED;
		}
		private final int code;

		private Status(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	private static Gson gson;
	private static JsonParser parser;
	private final JsonObject response;
	private final JsonObject message;
	private final Status status;

	protected Response(JsonObject responseObject) {
		response = responseObject;
		message = response.get("message").getAsJsonObject();
		status = Status.fromCode(responseObject.get("status").getAsInt());
	}

	/**
	 * Used for replies built in memory; getMessage then returns null.
	 */
	protected Response(Status status){
		response = null;
		message = null;
		this.status = status;
	}

	protected Response(String data) {
		this(getParser().parse(data).getAsJsonObject());
	}
	public Status getStatus(){
		return status;
	}

	protected static JsonParser getParser() {
		if (parser == null) {
			parser = new JsonParser();
		}
		return parser;
	}

	protected static Gson getGson() {
		if (gson == null) {
			gson = new Gson();
		}
		return gson;
	}

	public JsonObject getMessage() {
		return message;
	}
}

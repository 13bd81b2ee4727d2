/*
 * Wraps an HTTP response so its body is read from the entity as UTF-8 only once and can then be
 * parsed into a JSONMessage.
 */
package cn.dordator.http;

import app.json.c;
import app.json.d;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * An HTTP answer: its body, read once, and the API envelope parsed from it.
 */
public class Response {
	private final HttpResponse httpResponse;
	private String body;

	public Response(HttpResponse httpResponse) {
		this.httpResponse = httpResponse;
	}

	public String getBody() throws HttpException {
		try {
			// The body is kept after the first read because reading consumes the entity's content;
			// a response with no entity gives null.
			if (body == null && httpResponse.getEntity() != null) {
				body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
			return body;
		} catch (IOException e) {
			throw new HttpException(e.getMessage(), e);
		}
	}

	public JSONMessage parseMessage() throws HttpException {
		return new JSONMessage((c) d.a(getBody()));
	}
}

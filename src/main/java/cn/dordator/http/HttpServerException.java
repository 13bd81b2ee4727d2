/*
 * Thrown by the client for HTTP 500, 502 and 503 responses.
 */
package cn.dordator.http;

public class HttpServerException extends HttpException {

	public HttpServerException(String msg) {
		super(msg, (byte) 0);
	}

}

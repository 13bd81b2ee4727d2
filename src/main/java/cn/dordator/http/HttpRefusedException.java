/*
 * Thrown for HTTP 403 responses; also the parent of the authentication failure type.
 */
package cn.dordator.http;

public class HttpRefusedException extends HttpException{

	public HttpRefusedException(String msg) {
		super(msg, (byte) 0);
	}

}

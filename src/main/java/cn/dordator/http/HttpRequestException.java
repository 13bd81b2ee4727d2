/*
 * HTTP error subtype with a null message, constructible only from subclasses or this package.
 */
package cn.dordator.http;

public class HttpRequestException extends HttpException {
	protected HttpRequestException() {
		super(null);
	}
}

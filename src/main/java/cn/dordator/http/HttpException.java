/*
 * Checked error for failed HTTP calls; the byte overload's value is ignored.
 */
package cn.dordator.http;

public class HttpException extends Exception {
	public HttpException(String msg){
		super(msg);
	}

	public HttpException(String msg, byte b){
		super(msg);
	}
	
	public HttpException(String msg, Exception cause){
		super(msg, cause);
	}
}

/*
 * A checked exception for app-level errors that carries only a message.
 */
package cn.dordator.lbs;

/**
 * 应用程序异常
 */
public class AppException extends Exception {
	private static final long serialVersionUID = 1L;

	public AppException(String message) {
		super(message);
	}
}

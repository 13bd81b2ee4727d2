/*
 * Signals an authentication failure; the client throws it for HTTP 401 responses.
 */
package cn.dordator.http;

/**
 * 认证失败异常
 */
public class HttpAuthException extends HttpRefusedException
{
    public HttpAuthException(String message) {
        super(message);
    }
}

/*
 * Decides whether the HTTP client should run a request again after it failed with an I/O error.
 * retryRequest stops once the execution count passes the configured limit, and it refuses
 * connection-refused, SSL and unknown-host failures. It then reads the current request from the
 * context and refuses if that request was aborted. A request that handleAsIdempotent accepts is
 * retried; any other request is retried only if the context says it was not yet sent, or if
 * retries of sent requests are enabled. Both paths that allow a retry first pause 500 ms and log
 * the URI.
 */
package com.androidquery.callback;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.HttpContext;

import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;

public class StandardHttpRequestRetryHandler implements HttpRequestRetryHandler
{
	/**
	 * Upper-case method names that count as idempotent; the map is filled only in the constructor,
	 * so lookups in handleAsIdempotent always see the same set.
	 */
	private final Map<String, Boolean> idempotentMethods;
	/**
	 * Highest execution count that may still be retried; retryRequest returns false once
	 * executionCount exceeds it.
	 */
	private final int retryCount;
	/**
	 * When true, a request that is not idempotent may be retried even after the context marks it
	 * as sent.
	 */
	private final boolean requestSentRetryEnabled;	
	
	
	public StandardHttpRequestRetryHandler(int retryCount,boolean requestSentRetryEnabled)
	{
		this.retryCount=retryCount;
		this.requestSentRetryEnabled=requestSentRetryEnabled;
		this.idempotentMethods = new ConcurrentHashMap<String, Boolean>();
		this.idempotentMethods.put("GET", Boolean.valueOf(true));
		this.idempotentMethods.put("HEAD", Boolean.valueOf(true));
		this.idempotentMethods.put("PUT", Boolean.valueOf(true));
		this.idempotentMethods.put("DELETE", Boolean.valueOf(true));
		this.idempotentMethods.put("OPTIONS", Boolean.valueOf(true));
		this.idempotentMethods.put("TRACE", Boolean.valueOf(true));
	}
	public StandardHttpRequestRetryHandler()
	{
		// With a limit of 2, failures on executions 1 and 2 may be retried and the third failure
		// is final; sent requests that are not idempotent are not retried.
		this(2,false);
	}
	
	@Override
	public boolean retryRequest(IOException exception, int executionCount,	HttpContext context) 
	{
		Log.w("AQuery", "ajax exception handled, " + exception.getClass().getName() + ": " + exception.getMessage());
        
		if (exception == null) {
            throw new IllegalArgumentException("Exception parameter may not be null");
        }
        if (context == null) {
            throw new IllegalArgumentException("HTTP context may not be null");
        }
        //达到最大重试次数，不再重试
        if (executionCount > this.retryCount) {           
            return false;
        }
        //连接异常，不再重试
        if (exception instanceof ConnectException)
        {
            // Connection refused
            return false;
        }
        //ssl异常，不再重试
        if (exception instanceof SSLException)
        {
            // SSL handshake exception
            return false;
        }
        //unknow异常，不再重试
        if (exception instanceof UnknownHostException)
        {
            // Unknown host
            return false;
        }
        // The request being executed is read from the context under the "http.request" key; it is
        // needed for the abort check, the method lookup and the log line.
        HttpRequest request = (HttpRequest) context.getAttribute("http.request");
        
        // This check runs before the idempotency test, so an aborted request is never retried,
        // whatever its method.
        if (requestIsAborted(request)) {
            return false;
        }
        //如果是幂等处理直接重试
        if (handleAsIdempotent(request)) {
        	try {
        		// Half-second pause before the next attempt; an interrupt during the pause turns
        		// the answer into no retry.
        		Thread.sleep(500);
        	} catch (InterruptedException e) {
        		return false;
        	}
        	
        	Log.w("AQuery", "retring: " + request.getRequestLine().getUri());
        	
            return true;
        }
        // Whether the request reached the server is read from "http.request_sent"; a missing
        // attribute counts as not sent.
        Boolean b = (Boolean) context.getAttribute("http.request_sent");
        
        boolean sent = (b != null && b.booleanValue());
        
        // Example: a POST with a body that failed before it was sent is retried; once sent, it is
        // retried only when requestSentRetryEnabled is true.
        if (!sent || this.requestSentRetryEnabled)
        {           	
            try {
            	Thread.sleep(500);
            } catch (InterruptedException e) {
            	return false;
            }
            
            Log.w("AQuery", "retring: " + request.getRequestLine().getUri());
            
        	return true;
        }
        // The request was sent, is not idempotent and sent-request retries are off, so this
        // failure is final.
        return false;
	}
	
	public boolean isRequestSentRetryEnabled()
	{
		return requestSentRetryEnabled;
	}
	
	public int getRetryCount() 
	{
		return retryCount;
	}
	
	protected boolean handleAsIdempotent(HttpRequest request)
	{
		// Upper-cases with a fixed locale so that "get" finds the "GET" key whatever the device
		// locale is.
		String s = request.getRequestLine().getMethod().toUpperCase(Locale.US);
		// A method missing from the map yields null, which the next line treats as not idempotent.
		Boolean retryIfRequestBodyIsAbsent = this.idempotentMethods.get(s);
		// This is also true for any request that is not an HttpEntityEnclosingRequest, whatever its method.
		return retryIfRequestBodyIsAbsent!=null && retryIfRequestBodyIsAbsent.booleanValue() || !(request instanceof HttpEntityEnclosingRequest);
	}
	
	protected boolean requestIsAborted(HttpRequest request)
	{
		// A RequestWrapper is replaced by its original request before the abort flag is read.
		if (request instanceof RequestWrapper)
            request = ((RequestWrapper)request).getOriginal();
        // Only HttpUriRequest exposes an abort flag; any other request type is reported as not
        // aborted.
        return ((request instanceof HttpUriRequest))&&((HttpUriRequest)request).isAborted();
	}
}

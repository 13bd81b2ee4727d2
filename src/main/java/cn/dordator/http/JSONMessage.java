/*
 * Carries an integer status and an untyped message, which is handed back cast to whatever type the
 * caller expects.
 */
package cn.dordator.http;

import app.json.c;

import java.io.Serializable;

public class JSONMessage implements Serializable{
	private int status;
	private Object message; 
	public JSONMessage(){}  
	public JSONMessage(c json){  
		// Throws ClassCastException unless the status value is a Long.
		status = ((Long)json.get("status")).intValue();
	    message=json.get("message");  
	}  
	public final int getStatus() {
		return status;
	}
	@SuppressWarnings("unchecked")
	public final <T> T getMessage() {
		return (T) message;
	}
	
	
}

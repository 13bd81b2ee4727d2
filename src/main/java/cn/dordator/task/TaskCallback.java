/*
 * Returning false stops ApiTask from passing a successful message on to onResult.
 */
package cn.dordator.task;

import cn.dordator.http.JSONMessage;

public interface TaskCallback {
	abstract boolean shouldProcess(JSONMessage message);
}

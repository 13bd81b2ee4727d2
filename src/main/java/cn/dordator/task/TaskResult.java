/*
 * Task outcomes; ApiTask itself produces only NETWORK_ERROR or its defaultResult.
 */
package cn.dordator.task;

public enum TaskResult {
	OK, FAILED, CANCELLED, IO_ERROR, NETWORK_ERROR, AUTH_ERROR,
}

/*
 * Generic callback that takes any arguments and returns a T.
 */
package cn.dordator.task;

public interface Callback<T> {
	abstract T call(Object... params);
}

/*
 * Abstract ApiTask that also carries the empty CallbackableTask marker interface.
 */
package cn.dordator.task;

import cn.dordator.Api;

public abstract class DefaultCallbackTask<T extends Api> extends ApiTask<T>
		implements CallbackableTask {
}

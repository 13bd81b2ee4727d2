/*
 * Base AsyncTask for calls on an Api object. Subclasses implement executeApi, which runs on the
 * worker thread and stores the reply in message, and override onResult to handle that reply on the
 * main thread. A null message becomes NETWORK_ERROR; otherwise an optional TaskCallback decides
 * whether onResult runs, and an optional progress dialog can cancel the task.
 */
package cn.dordator.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import cn.dordator.Api;
import cn.dordator.Application;
import cn.dordator.lbs.AppContext;
import cn.dordator.http.JSONMessage;

public abstract class ApiTask<T extends Api> extends AsyncTask implements
		DialogInterface.OnCancelListener {

	/**
	 * Written on the worker thread and read in onPostExecute; null means the call failed.
	 */
	protected JSONMessage message = null;
	/**
	 * Result returned whenever message is non-null.
	 */
	protected TaskResult defaultResult = TaskResult.OK;
	protected T api;
	private ProgressDialog progressDialog;
	private TaskCallback callback = null;

	@Override
	protected Object doInBackground(Object[] params) {
		return runInBackground(params);
	}

	protected abstract void executeApi(Object... params);

	protected void onResult(JSONMessage message) {

	};

	@Override
	protected void onPreExecute() {
		if (api == null) {
			// Filled only when a subclass has not already set api.
			api = (T) Application.api;
		}
	}

	protected boolean shouldShowErrorToast() {
		return true;
	}

	@Override
	protected void onPostExecute(Object resultObj) {
		TaskResult result = (TaskResult) resultObj;
		// A cancelled task skips dialog dismissal and every callback.
		if (isCancelled())
			return;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (result == TaskResult.OK) {
			if (callback == null || callback.shouldProcess(message)) {
				onResult(message);
			}
		} else if (shouldShowErrorToast()) {
			// Only NETWORK_ERROR shows a toast; any other failed result is silent.
			switch (result) {
			case NETWORK_ERROR:
				Toast.makeText(AppContext.instance, "网络无法连接", Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

	private TaskResult runInBackground(Object... args) {
		try {
			executeApi(args);
		} catch (RuntimeException e) {
			// With debug on, the exception escapes the background task; otherwise message is
			// reset, so the result becomes NETWORK_ERROR.
			if (Application.debug == true) {
				throw e;
			} else {
				message = null;
				e.printStackTrace();
				Log.e("ApiTask", "something error in background task.");
			}
		}
		return message == null ? TaskResult.NETWORK_ERROR : this.defaultResult;
	}

	public ApiTask() {
		super();
	}

	public ApiTask(TaskCallback callback) {
		super();
		this.callback = callback;
	}

	public final void setProgressDialog(ProgressDialog progressDialog,
			boolean cancelable) {
		this.progressDialog = progressDialog;
		if (cancelable) {
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(this);
		}
	}

	public final void attachProgressDialog(ProgressDialog progressDialog) {
		setProgressDialog(progressDialog, true);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (dialog != null)
			dialog.dismiss();
		// Passing true allows the worker thread to be interrupted.
		this.cancel(true);
	}
}

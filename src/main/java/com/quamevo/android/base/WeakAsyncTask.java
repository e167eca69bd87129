/*
 * AsyncTask that holds its target only through a weak reference, so a running task does not keep
 * the target from being collected. Each final AsyncTask step looks the target up again and passes
 * it to an overload. Subclasses implement doInBackground(target, params), and the target may be
 * null at any step.
 */
package com.quamevo.android.base;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * 弱引用目标的AsyncTask：目标（如Activity）被回收后，回调收到的目标为null
 */
public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget> extends AsyncTask<Params, Progress, Result> {

	private final WeakReference<WeakTarget> mTarget;

	public WeakAsyncTask(WeakTarget target) {
		mTarget = new WeakReference<WeakTarget>(target);
	}

	@Override
	protected final void onPreExecute() {
		onPreExecute(mTarget.get());
	}

	@Override
	protected final Result doInBackground(Params... params) {
		return doInBackground(mTarget.get(), params);
	}

	@Override
	protected final void onPostExecute(Result result) {
		onPostExecute(mTarget.get(), result);
	}

	protected void onPreExecute(WeakTarget target) {
	}

	protected abstract Result doInBackground(WeakTarget target, Params... params);

	protected void onPostExecute(WeakTarget target, Result result) {
	}
}

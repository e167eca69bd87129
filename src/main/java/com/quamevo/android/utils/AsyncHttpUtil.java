/*
 * Runs a Callable on an AsyncTask background thread and delivers its outcome on the main thread
 * through the project's Callback interface. The first two doWeakAsync forms delegate to the third.
 * That form and the fourth show a loading dialog with a spinning circle in onPreExecute and close
 * it in onPostExecute; doWeakAsyncWithOutNotice shows nothing. doInBackground stores any thrown
 * exception in mException, and onPostExecute reads it afterwards, replacing it with a
 * CancelledException when the task was cancelled. A result reaches pCallback only when the target
 * activity is present and not finishing, while exceptions go to the optional exception callback.
 */
package com.quamevo.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.dortano.android.R;
import com.quamevo.android.base.Callback;
import com.quamevo.android.base.WeakAsyncTask;
import com.quamevo.android.dialog.BaseDialogFactory;

import java.util.concurrent.Callable;

/**
 * @description: 异步方法，创建了一个AsyncTask对象.
 */
public class AsyncHttpUtil {

	
	/**
	 * 异步方法，创建一个AsyncTask，调用了doWeakAsync(Activity activity, String txt, boolean cancelAble,
			boolean isFinishActivity, boolean needsDimBackground, Callable<T> pCallable, Callback<T> pCallback,
			Callback<DialogInterface> finishCallBack)
	 */
	public static <T> void doWeakAsync(final Activity activity, final boolean isFinishActivity, final Callable<T> pCallable, Callback<T> pCallback ) {
		// Uses the layout's own text, a cancelable dimmed dialog, and no exception or back-key
		// callback, so failures and cancellations reach no callback here.
		doWeakAsync(activity, null,  true, isFinishActivity, true, pCallable, pCallback, null);
	}
	
	public static <T> AsyncTask<Void, Void, T> doWeakAsync(final Activity activity, final String txt, final boolean cancelAble,
			final boolean isFinishActivity, final boolean needsDimBackground, final Callable<T> pCallable, Callback<T> pCallback,
			final Callback<DialogInterface> finishCallBack){
		return doWeakAsync(activity, txt, cancelAble, isFinishActivity, needsDimBackground, pCallable, pCallback, null, finishCallBack);
	}
	
	public static <T> AsyncTask<Void, Void, T> doWeakAsync(final Activity activity, final String txt, final boolean cancelAble,
			final boolean isFinishActivity, final boolean needsDimBackground, final Callable<T> pCallable, Callback<T> pCallback, final Callback<Exception> 
			pExceptionCallback, final Callback<DialogInterface> finishCallBack){
		// The fields below belong to one execution; mException is written on the background thread
		// in doInBackground and read on the main thread in onPostExecute, which AsyncTask runs
		// after the background work.
		AsyncTask<Void, Void, T> at = new WeakAsyncTask<Void, Void, T,Activity>(activity) {

			private Dialog mPD;
			private Exception mException = null;
			private View loading_layout;
			private RotateAnimation anim;

			@Override
			protected void onPreExecute(final Activity target) {
				super.onPreExecute(target);
				LayoutInflater inflater = LayoutInflater.from(target);
				loading_layout = inflater.inflate(R.layout.loading_layout, null);
				mPD = BaseDialogFactory.createDialog(target, false, needsDimBackground, loading_layout, 
						target.getResources().getDisplayMetrics().widthPixels, target.getResources().getDisplayMetrics().heightPixels);
				// Spins the circle one full turn around its own centre per second, repeating until
				// clearAnimation runs in the dismiss listener.
				anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setDuration(1000);
				anim.setInterpolator(new LinearInterpolator());
				anim.setRepeatCount(Animation.INFINITE);
				anim.setRepeatMode(Animation.RESTART);

				TextView textview = (TextView) loading_layout.findViewById(R.id.loading_txt);
				// A null txt leaves whatever text the layout defines.
				if (txt != null) {
					textview.setText(txt);
				}

				textview.setShadowLayer(1F, 1F, -1F, Color.BLACK);

				loading_layout.findViewById(R.id.loading_circle).startAnimation(anim);
				mPD.setCancelable(cancelAble);
				OnDismissListener pDismissListener = new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Log.i(AsyncHttpUtil.class.getSimpleName(), "onDismiss");
						// Dismissal from any source cancels the task, including the mPD.cancel()
						// from onPostExecute, which arrives after the task has finished, when
						// cancel(true) no longer has an effect.
						cancel(true);
						loading_layout.clearAnimation();
						loading_layout.findViewById(R.id.loading_circle).clearAnimation();
					}
				};
				OnKeyListener pKeyListener = new OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Only the back key's down event acts; with a finishCallBack, closing the
						// dialog is left to that callback, which receives the dialog and must
						// dismiss it for the task to be cancelled.
						if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN) {
							Log.i(AsyncHttpUtil.class.getSimpleName(), "onKey,keyCode=" + keyCode);
							if(finishCallBack != null) {
								finishCallBack.onCallback(dialog);
							}else {
								dialog.dismiss();
							}
						}
						// Returning true consumes every key, so the dialog's default back handling
						// never runs and setCancelable matters only for other ways of cancelling
						// the dialog.
						return true;
					}
				};
				mPD.setOnKeyListener(pKeyListener);
				mPD.setOnDismissListener(pDismissListener);
				mPD.show();
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				// AsyncTask calls onCancelled instead of onPostExecute after a cancel; forwarding
				// with a null target always lands in the exception branch, because isCancelled()
				// is true there.
				onPostExecute(null, null);
			}

			@Override
			public T doInBackground(Activity target, Void... params) {
	
				try {
					// An exception is kept for onPostExecute and the result becomes null.
					return pCallable.call();
				} catch (Exception e) {
					mException = e;
					e.printStackTrace();
				}

				return null;
			}

			@Override
			public void onPostExecute(Activity target, T result) {
				if(isCancelled()) {
					// Cancellation overrides any exception already captured, so the exception
					// callback sees CancelledException.
					mException = new CancelledException();
				}

				if (mPD != null) {
					// cancel() also fires the dismiss listener, which stops the spinner.
					mPD.cancel();
				}

				if (mException == null) {
					// A result for a missing or finishing activity is dropped, while the exception
					// branch below runs even with a null target, as on the onCancelled path.
					if(target == null ||target.isFinishing()) {
						return;
					}
					pCallback.onCallback(result);
				} else {
					if(pExceptionCallback != null) {
						pExceptionCallback.onCallback(mException);
					}
				}
			}
		};
		// execute uses AsyncTask's default serial executor, so tasks started here run one at a
		// time in start order.
		at.execute();
		return at;
	}
	
	/**
	 * 任务被取消时传给异常回调的异常
	 */
	public static class CancelledException extends Exception{
		/**
		 * Passed in place of a failure, so callers can tell a cancelled task from a failed one
		 * with instanceof.
		 */
		private static final long serialVersionUID = -78123211381435596L;

	}
	
	/**
	 * Same flow as the three-callback form, but with no custom text, a fixed dimmed background,
	 * outsideCancelAble given to the dialog factory, and an OnCancelListener instead of dismiss
	 * and key listeners, so the dialog's default back handling applies.
	 */
	public static <T> AsyncTask<Void, Void, T> doWeakAsync(final Activity activity, final boolean outsideCancelAble, final Callable<T> pCallable, 
			final Callback<T> pCallback, final Callback<Exception> CancelledExceptionCallBack ) {
		AsyncTask<Void, Void, T> at = new WeakAsyncTask<Void, Void, T, Activity>(activity) {

			private Dialog mPD;
			private Exception mException = null;
			private View loading_layout;
			private RotateAnimation anim;

			@Override
			protected void onPreExecute(Activity target) {
				super.onPreExecute(target);
				LayoutInflater inflater = LayoutInflater.from(target);
				loading_layout = inflater.inflate(R.layout.loading_layout, null);
				mPD = BaseDialogFactory.createDialog(target, outsideCancelAble, true, loading_layout, 
						target.getResources().getDisplayMetrics().widthPixels, target.getResources().getDisplayMetrics().heightPixels);
				anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setDuration(1000);
				anim.setInterpolator(new LinearInterpolator());
				anim.setRepeatCount(Animation.INFINITE);
				anim.setRepeatMode(Animation.RESTART);

				loading_layout.findViewById(R.id.loading_circle).startAnimation(anim);
				OnCancelListener pCancelListener = new OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// Nulling mPD here makes the later onCancelled-to-onPostExecute path skip
						// mPD.cancel(); the listener is removed from the dialog before the
						// reference is dropped.
						cancel(true);
						loading_layout.clearAnimation();
						loading_layout.findViewById(R.id.loading_circle).clearAnimation();
						loading_layout = null;
						mPD.setOnCancelListener(null);
						mPD = null;
					}
				};
				mPD.setOnCancelListener(pCancelListener);
				mPD.show();
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				onPostExecute(null, null);
			}

			@Override
			public T doInBackground(Activity target, Void... params) {
	
				try {
					return pCallable.call();
				} catch (Exception e) {
					mException = e;
					e.printStackTrace();
				}

				return null;
			}

			@Override
			public void onPostExecute(Activity target, T result) {
				if(isCancelled()) {
					mException = new CancelledException();
				}

				if (mPD != null) {
					mPD.cancel();
				}

				if (mException == null) {
					if(target == null || target.isFinishing()) {
						return;
					}
					pCallback.onCallback(result);
				} else {
					// This callback receives both background failures and CancelledException.
					if(CancelledExceptionCallBack != null) {
						CancelledExceptionCallBack.onCallback(mException);
					}
				}
			}
		};
		at.execute();
		return at;
	}
	
	/**
	 * @description: 异步方法，不显示加载提示，增加一种自定义的异常回调方法，可处理异常
	 */
	public static <T> WeakAsyncTask<Void, Void, T, Activity> doWeakAsyncWithOutNotice(final Activity activity, final Callable<T> pCallable, Callback<T> pCallback, 
			final Callback<Exception> CancelledExceptionCallBack){
		
		// The cast applies to the result of execute, which returns this same task, and restores
		// its WeakAsyncTask type for the caller; execute((Void) null) passes a single null
		// parameter that doInBackground ignores.
		WeakAsyncTask<Void, Void, T, Activity> task = (WeakAsyncTask<Void, Void, T, Activity>) new WeakAsyncTask<Void, Void, T, Activity>(activity) {
			private Exception mException = null;
			
			@Override
			protected void onPreExecute(Activity target) {
				super.onPreExecute(target);
			}

			@Override
			protected void onPostExecute(Activity target, T result) {
				super.onPostExecute(target, result);
				// Unlike the dialog variants, a missing or finishing activity drops both outcomes,
				// so neither callback runs then.
				if (target == null || target.isFinishing()) {
					return;
				}
				if (isCancelled()) {
					mException = new CancelledException();
				}
				if (mException == null) {
					pCallback.onCallback(result);
				} else {
					if(CancelledExceptionCallBack != null) {
						CancelledExceptionCallBack.onCallback(mException);
					}
				}
				mException = null;
			}
			
			@Override
			protected T doInBackground(Activity target, Void... params) {
				try {
					return pCallable.call();
				} catch (Exception e) {
					mException = e;
					e.printStackTrace();
				}

				return null;
			}
		}.execute((Void) null);
		return task;
	
	}
}

/*
 * Base screen that goes fullscreen without a title bar on creation and opens the wireless settings
 * when there is no network. It also runs a Callable off the UI thread through WeakAsyncTask,
 * either with a cancellable spinning loading dialog or silently. In both cases the result goes to
 * a Callback and any failure to an optional exception callback. The static checkUpdate chains
 * background steps through AsyncHttpUtil: it fetches update info, then runs a patch flow
 * (download, optional MD5 check, merge through MyCallback, install), offers the complete package,
 * or offers a resource download.
 */
package com.quamevo.android.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Toast;

import com.dortano.android.R;
import com.quamevo.android.api.BaseUpdateAPI;
import com.quamevo.android.bean.GameInfo;
import com.quamevo.android.bean.ResourceInfo;
import com.quamevo.android.bean.UpdateVersionInfo;
import com.quamevo.android.dialog.BaseDialogFactory;
import com.quamevo.android.utils.AndroidUtil;
import com.quamevo.android.utils.AsyncHttpUtil;
import com.quamevo.android.utils.FileUtil;
import com.quamevo.android.utils.MD5Utils;
import com.quamevo.android.utils.NetUtil;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Subclasses inherit the fullscreen and network check in onCreate and the async helpers; the
 * helpers act on the Activity passed to them, not necessarily on this one.
 */
public class BaseActivity extends ActivityGroup {

	public static final String TOKEN_TAG = "TOKEN";
	public static final String SERVER_TAG = "SERVER";

	/**
	 * Passed to the exception callback in place of any other error whenever a task reports
	 * isCancelled when its result is delivered.
	 */
	public static class CancelledException extends Exception {
		private static final long serialVersionUID = -78123211381435596L;

		public CancelledException() {
			super();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Without a network it only logs and opens the settings screen; onCreate carries on either
		// way.
		if (!NetUtil.CheckNetwork(BaseActivity.this)) {
			Log.i(BaseActivity.class.getSimpleName(), "no networking");
			NetUtil.openWilessSetting(BaseActivity.this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Same as the full overload but with no exception callback, so failures are only printed by
	 * the task.
	 */
	public <T> void doWeakAsync(final Activity activity,
			final boolean ifFinishActivity, final int pTitleResID,
			final int pMessageResID, final int pErrorMessageResID,
			final Callable<T> pCallable, final Callback<T> pCallback) {
		doWeakAsync(activity, ifFinishActivity, pTitleResID, pMessageResID,
				pErrorMessageResID, pCallable, pCallback, null);
	}

	/* 带loading进度条的异步调用 */
	public <T> void doWeakAsync(final Activity activity,
			final boolean ifFinishActivity, final int pTitleResID,
			final int pMessageResID, final int pErrorMessageResID,
			final Callable<T> pCallable, final Callback<T> pCallback, final Callback<Exception> pExceptionCallback) {
		// Each call builds a fresh task, so the dialog, animation and stored exception belong to
		// that one run; the hooks receive the activity given here, or null once it is no longer
		// held.
		new WeakAsyncTask<Void, Void, T, Activity>(activity) {
			private Dialog mPD;
			private RotateAnimation anim;
			private Exception mException = null;
			private View loading_layout;

			@Override
			protected void onPreExecute(Activity target) {
				super.onPreExecute(target);

				// Inflated without a parent; the dialog is sized to the full display width and
				// height in pixels.
				loading_layout = LayoutInflater.from(target).inflate(
						R.layout.loading_layout, null);

				int width = getResources().getDisplayMetrics().widthPixels;
				int height = getResources().getDisplayMetrics().heightPixels;

				mPD = BaseDialogFactory.createDialog(target, false, true,
						loading_layout, width, height);
				// One full turn about the view's own centre every 1000 ms at constant speed,
				// restarting forever until cleared.
				anim = new RotateAnimation(0.0f, 360.0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);// 以自身中心为圆心旋转
				anim.setDuration(1000);
				anim.setInterpolator(new LinearInterpolator());// 设置匀速旋转
				anim.setRepeatCount(Animation.INFINITE);// 设置重复次数，为无限循环
				anim.setRepeatMode(Animation.RESTART);// 重复模式，为重新开始
				// 取到旋转的view找到并为其设置旋转动画

				View view = loading_layout
						.findViewById(R.id.loading_circle);
				view.startAnimation(anim);

				// Cancelling the dialog cancels the task and stops the spinner, and clears the
				// references so onPostExecute will not try to cancel the dialog a second time.
				mPD.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						// Passing true allows the running call to be interrupted; the cancelled
						// task then reaches onCancelled below.
						cancel(true);

						loading_layout.clearAnimation();
						loading_layout.findViewById(R.id.loading_circle)
								.clearAnimation();
						loading_layout = null;
						mPD.setOnCancelListener(null);
						if (mPD != null) {
							mPD = null;
						}
					}
				});

				mPD.show();
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				// Forwards with a null target and result; because isCancelled is true there, the
				// exception callback receives a CancelledException and the success callback never
				// runs.
				onPostExecute(null, null);
			}

			@Override
			public T doInBackground(final Activity target, final Void... params) {
				try {
					// Any exception is kept in mException and null is returned, so a null result
					// alone does not mean failure.
					return pCallable.call();
				} catch (final Exception e) {
					this.mException = e;
					e.printStackTrace();
				}
				return null;
			}

			@Override
			public void onPostExecute(final Activity target, final T result) {
				// Cancellation takes precedence over an exception caught in doInBackground.
				if(this.isCancelled()) {
					this.mException = new CancelledException();
				}

				// The loading dialog is closed before any callback; it is already null if the user
				// cancelled it.
				if (mPD != null)
					mPD.cancel();

				if (this.mException == null) {
					// Success is delivered only while the activity is alive, but the exception
					// callback runs even if it is finishing or gone.
					if (target == null || target.isFinishing()) {
						return;
					}
					pCallback.onCallback(result);
				} else {
					if(pExceptionCallback != null){
						pExceptionCallback.onCallback(this.mException);
					}
				}
			}
		}.execute();
	}

	/* 不带loading进度条的异步调用 */
	public <T> WeakAsyncTask<Void, Void, T, Activity> doWeakAsyncWithOutNotice(
			final Activity activity, final Callable<T> pCallable,
			final Callback<T> pCallback, final Callback<Exception> pExceptionCallback) {

		// Silent variant with the same callable and callback contract; it returns the running task
		// so the caller can cancel it.
		WeakAsyncTask<Void, Void, T, Activity> task = new WeakAsyncTask<Void, Void, T, Activity>(
				activity) {

			private Exception mException;

			{
				mException = null;
			}

			@Override
			protected void onPreExecute(final Activity pWeakContext) {

				super.onPreExecute(pWeakContext);
			}

			@Override
			protected void onPostExecute(final Activity pWeakContext,
					final T pResult) {
				super.onPostExecute(pWeakContext, pResult);

				// Unlike the dialog variant, this returns before the cancellation check when the
				// activity is gone, so neither callback runs then.
				if (pWeakContext == null || pWeakContext.isFinishing()) {
					return;
				}

				if (this.isCancelled()) {
					this.mException = new CancelledException();
				}

				if (this.mException == null) {
					pCallback.onCallback(pResult);
				} else {
					if(pExceptionCallback != null){
						pExceptionCallback.onCallback(this.mException);
					}
				}
				// Reset after delivery so the stored error is never reported twice.
				this.mException = null;
			}

			@Override
			protected T doInBackground(final Activity pWeakContext,
					final Void... pParams) {
				try {
					return pCallable.call();
				} catch (final Exception e) {
					this.mException = e;
					e.printStackTrace();
					return null;
				}
			}

		};

		// Started with a single null argument, since the task takes no real parameters.
		task.execute((Void) null);
		return task;
	}

	/**
	 * Sets the fullscreen flag through the window attributes and lets the layout extend past the
	 * screen decorations.
	 */
	protected void enterFullScreenStatus() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	/**
	 * Counterpart of enterFullScreenStatus for leaving fullscreen mode.
	 */
	protected void exitFullScreenStatus() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}
	
	/**
	 * The update info is fetched in the background. Status 1 with type 1 and a patch package
	 * starts the patch flow; status 1 with type 2 and a complete package shows the full-install
	 * dialog. Any other status triggers the resource check, but only when needsUpdateResources is
	 * set. doCallback does the merge and returns a code: 1 success, -2 patch unreadable, anything
	 * else unknown.
	 */
	public static void checkUpdate(final Activity activity, final String uc_url, final String versionCode, final String Channel, final MyCallback doCallback, 
			final boolean needsUpdateResources, final String gameSimpleName){
		AsyncHttpUtil.doWeakAsyncWithOutNotice(activity, new Callable<UpdateVersionInfo>(){

			@Override
			public UpdateVersionInfo call() throws Exception {
				return BaseUpdateAPI.getUpdateVersionInfo(uc_url, versionCode, Channel);
			}
			
		}, new Callback<UpdateVersionInfo>(){
			final String TAG = "checkUpdate";
			@Override
			public void onCallback(final UpdateVersionInfo pCallbackValue){
				// A null answer does nothing; fetch errors reach the exception callback at the
				// end, which only prints them.
				if(pCallbackValue != null){
					if (pCallbackValue.getStatus() == 1){
						if (pCallbackValue.getType() == 1 && pCallbackValue.getPatchPackage() != null) {
							// The dialog calls back with the downloaded patch file, or null when
							// the download failed.
							Dialog dialog = BaseDialogFactory.createUpdatePatchDialog(activity, pCallbackValue.getPatchPackage(), new Callback<File>(){

								@SuppressLint("WrongConstant")
								@Override
								public void onCallback(final File patchFile) {
									boolean isFailed = false;
									long size = AndroidUtil.getFreeSpaceOnSd();

									String packagePath = activity.getApplicationInfo().sourceDir;
									final File old = new File(packagePath);

									Log.i(TAG, "old.length=" + old.length());

									if (patchFile == null){	//补丁包下载失败
										Toast.makeText(activity, "下载失败", Toast.LENGTH_LONG).show();
										isFailed = true;
									} else if (!old.canRead()) {	//原游戏包不可读，没有权限
										Toast.makeText(activity, "无法进行补丁更新，建议下载完整安装包！", Toast.LENGTH_LONG).show();
										isFailed = true;
									} else if (size <= 209715200L + old.length()) {	//空间不足
										Toast.makeText(activity, "SD卡空间不足，无法安装补丁", Toast.LENGTH_LONG).show();
										isFailed = true;
									}

									// Any earlier failure falls through to the complete-package
									// dialog, if the server offered one.
									if (!isFailed && patchFile != null){	//打补丁
										try {
											final String md5 = pCallbackValue.getPatchPackage().getMD5();
											Log.i(TAG, "md5=" + md5);
											// With a non-empty MD5, the patch file is hashed in
											// the background and merged only on an exact match;
											// without one, the patch is applied unchecked.
											if (md5 != null && !"".equals(md5) && md5.length() > 0) {	//校验
												AsyncHttpUtil.doWeakAsync(activity, false, new Callable<String>() {
													@Override
													public String call() throws Exception {
														return MD5Utils.generateFileMD5(patchFile.getAbsolutePath());
													}
												}, new Callback<String>() {
													@Override
													public void onCallback(final String patchFileMD5) {
														if (md5.equals(patchFileMD5)) {
															patch(patchFile, old);
														} else {
															if (pCallbackValue.getCompletePackage() != null) {
																BaseDialogFactory.createUpdateVersionDialog(activity, pCallbackValue.getCompletePackage(), gameSimpleName).show();
															}
															Toast.makeText(activity, "文件校验失败，建议下载完整包", Toast.LENGTH_LONG).show();
														}
													}
												});
											} else {	//不需要校验文件
												patch(patchFile, old);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {	//使用完整安装包
										if (pCallbackValue.getCompletePackage() != null) {
											BaseDialogFactory.createUpdateVersionDialog(activity, pCallbackValue.getCompletePackage(), gameSimpleName).show();
										}
									}
								}

								@SuppressLint("WrongConstant")
								private void patch(final File patchFile, final File old) {
									// A null directory means no storage location is available, and
									// the patch is abandoned with a toast.
									String newPackagePath = AndroidUtil.getGameExternalStorageDirectory(activity, "apks");
									if (newPackagePath == null) {
										Toast.makeText(activity, "没有位置存放文件", Toast.LENGTH_LONG).show();
									} else {
										final String newPackageFileName = FileUtil.getFileNameNoEx(patchFile.getName());
										// The directory string is joined directly to the name, so
										// it must end with a separator; a patch named "game.patch"
										// gives "game.apk" in that directory.
										final String newPackageFileAbsolutePath = newPackagePath + newPackageFileName + ".apk";

										Log.i(TAG, "老版本包放在：" + old.getAbsolutePath());
										Log.i(TAG, "补丁文件放在：" + patchFile.getAbsolutePath());
										Log.i(TAG, "合并后的安装包将放在：" + newPackageFileAbsolutePath);
										// The merge runs off the UI thread through doCallback with
										// the old, new and patch paths; the returned code decides
										// whether to install or fall back.
										AsyncHttpUtil.doWeakAsync(activity, "正在处理安装补丁...", false, false, true, new Callable<Integer>() {
											@Override
											public Integer call() throws Exception {
												return doCallback.onCallback(old.getAbsolutePath(), newPackageFileAbsolutePath, patchFile.getAbsolutePath());
											}
										}, new Callback<Integer>() {
											@Override
											public void onCallback(final Integer ret) {
												Log.i(TAG, "ret=" + ret);
												// Code 1 installs the merged APK; any failure here
												// is reported as the file being missing.
												if (ret == 1) {
													try {
														File file = new File(newPackageFileAbsolutePath);
														AndroidUtil.installApk(activity, file);
													} catch (Exception e) {
														e.printStackTrace();
														Toast.makeText(activity, "安装包文件不存在", Toast.LENGTH_LONG).show();
													}
												} else {
													// Any other code offers the complete package; -2
													// gets its own message, and every other code is
													// reported as an unknown error.
													if (pCallbackValue.getCompletePackage() != null) {
														BaseDialogFactory.createUpdateVersionDialog(activity, pCallbackValue.getCompletePackage(), gameSimpleName).show();
													}
													if (ret == -2) {
														Toast.makeText(activity, "补丁文件无法读取", Toast.LENGTH_LONG).show();
													} else {
														Toast.makeText(activity, "补丁文件出现未知错误", Toast.LENGTH_LONG).show();
													}
												}
											}
										}, new Callback<DialogInterface>() {

											@Override
											public void onCallback(final DialogInterface alertDialog) {
												Log.i(TAG, "显示确认框");
												AlertDialog.Builder builder = new AlertDialog.Builder(activity)
														.setTitle(R.string.update)
														.setMessage("正在处理补丁文件，是否确定退出？")
														.setPositiveButton(R.string.Ensure, new DialogInterface.OnClickListener() {
															@Override
															public void onClick(final DialogInterface dialog, final int which) {
																alertDialog.dismiss();
															}
														}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
															@Override
															public void onClick(final DialogInterface dialog, final int which) {
																dialog.cancel();
															}
														});
												builder.create().show();
											}

										});
									}
								}
							}, gameSimpleName);
							dialog.show();
						} else if (pCallbackValue.getType() == 2 && pCallbackValue.getCompletePackage() != null) {
							Dialog dialog = BaseDialogFactory.createUpdateVersionDialog(activity, pCallbackValue.getCompletePackage(), gameSimpleName);
					        dialog.show();
						} else {
							Log.i(TAG, "pCallbackValue.getType()=" + pCallbackValue.getType());
						}
					} else {
						if (needsUpdateResources) {
							AsyncHttpUtil.doWeakAsyncWithOutNotice(activity, new Callable<ResourceInfo>() {

								@Override
								public ResourceInfo call() throws Exception {
									// This uses the channel held by the GameInfo singleton, not
									// the Channel argument.
									return BaseUpdateAPI.getUpdateResourceInfo(uc_url, versionCode, GameInfo.getInstance().getGameChannel());
								}

							}, new Callback<ResourceInfo>(){

								@Override
								public void onCallback(final ResourceInfo pCallbackValue) {
									if(pCallbackValue == null){
										return;
									}
									// A true "resource_downloaded" flag in the "setting"
									// preferences suppresses the dialog.
									boolean resource_downloaded = activity.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("resource_downloaded", false);
									Dialog dialog = null;
									if(!resource_downloaded){
										if (dialog == null || (!dialog.isShowing())){
											dialog = BaseDialogFactory.createUpdateResourceDialog(activity, pCallbackValue, gameSimpleName);
											// The resource dialog cannot be closed by touching
											// outside it.
											dialog.setCanceledOnTouchOutside(false);
											dialog.show();
										}
									}
								}

							}, new Callback<Exception>(){

								@Override
								public void onCallback(final Exception pCallbackValue) {
									pCallbackValue.printStackTrace();
								}

							});
						} 
					}
				}
			}
		}, new Callback<Exception>(){

			@Override
			public void onCallback(final Exception pCallbackValue) {
				// Failures of the update-info fetch are only printed.
				pCallbackValue.printStackTrace();
			}

		});
	}
}

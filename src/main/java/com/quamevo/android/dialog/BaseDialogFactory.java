/*
 * Builds the app's dialogs: plain content dialogs in a dimmed or undimmed style, and three update
 * prompts for a patch, a new APK and a resource pack. A prompt needs a non-blank address from its
 * server item. When the user taps its update button, it builds a FileDownloader and hands it to
 * doDowanloadProgressAsync. That method shows a progress dialog, downloads on a background thread,
 * then passes the returned Long to a success callback or the caught exception to an error
 * callback. On success the patch file goes to the caller's callback, the APK is installed, and the
 * resource archive is unzipped and recorded in preferences.
 */
package com.quamevo.android.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortano.android.R;
import com.quamevo.android.base.Callback;
import com.quamevo.android.base.IDownloadProgressListener;
import com.quamevo.android.bean.ResourceInfo;
import com.quamevo.android.bean.UpdateVersionItem;
import com.quamevo.android.download.FileDownloader;
import com.quamevo.android.utils.AndroidUtil;
import com.quamevo.android.utils.AsyncHttpUtil;
import com.quamevo.android.utils.LogUtil;
import com.quamevo.android.utils.ZipUtil;
import com.quamevo.exception.CancelledException;
import com.quamevo.exception.SDErrorException;
import com.quamevo.exception.ServerNoResponseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.cocos2dx.lib.Cocos2dxHelper;

public abstract class BaseDialogFactory {

    /**
     * 根据dialog style,production dialog
     * 
     * @param ctx the context {@link Context} for development dialog
     * @return dialog instance
     */
    protected static DefaultDialog createDialogWithoutBounds(Context ctx) {
        // Sets the dim-behind flag but with dimAmount 0, so the window is flagged as dimmed while
        // the dim itself is fully transparent. The attributes must be written back with
        // setAttributes for the change to apply.
        DefaultDialog dialog = new DefaultDialog(ctx, R.style.dialog);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        lp.dimAmount = 0f;
        dialog.getWindow().setAttributes(lp);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * 无背景的dialog,production dialog;
     * 
     * 
     * @param ctx the context {@link Context} for development dialog
     * @return dialog instance
     */
    protected static DefaultDialog createDialogWithoutDimBackground(Context ctx) {
        // No window attributes are changed here; the appearance comes from the dialog_not_dim_bg
        // style.
        DefaultDialog dialog = new DefaultDialog(ctx, R.style.dialog_not_dim_bg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * 
     * create Dialog
     * 
     * @param context
     * @param cancelable
     * @param dimBackground
     * @param view
     * @param width
     * @param height
     * @return
     */
    public static DefaultDialog createDialog(Context context, boolean cancelable, boolean dimBackground, View view, int width, int height) {
        DefaultDialog desDialog;
        if (dimBackground) {
            desDialog = BaseDialogFactory.createDialogWithoutBounds(context);
        } else {
            desDialog = BaseDialogFactory.createDialogWithoutDimBackground(context);
        }
        // Explicit layout parameters are used when either size is nonzero, and both values are
        // passed as given. For example, width 600 and height 0 yields a 600 by 0 layout request;
        // only 0 and 0 keep the view's own parameters.
        if (width != 0 || height != 0) {
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(width, height);
            desDialog.setContentView(view, rl);
        } else {
            desDialog.setContentView(view);
        }
        // Overrides the setCanceledOnTouchOutside(false) that both helpers apply; back-key
        // cancelling stays enabled in either case.
        desDialog.setCanceledOnTouchOutside(cancelable);
        final Dialog dialog = desDialog;
        // On cancel the dialog drops both listeners, releasing its references to these anonymous
        // classes, and requests a garbage collection.
        desDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                System.gc();
                dialog.setOnCancelListener(null);
                dialog.setOnDismissListener(null);
            }
        });
        // Every dismiss is turned into a cancel, so the cleanup above also runs when code calls
        // dismiss directly. Once that cleanup has cleared both listeners, the two no longer
        // trigger each other.
        desDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                dialog.cancel();
            }
        });
        return desDialog;
    }

    /**
     * 
     * @param activity
     * @param patchUpdateInfo
     * @param successCallback
     * @param gameSimpleName
     * @return
     */
    public static Dialog createUpdatePatchDialog(final Activity activity, final UpdateVersionItem patchUpdateInfo, final Callback<File> successCallback,
            final String gameSimpleName) {

        // The message is rendered as HTML, and the prompt can be backed out of only when force is
        // not 1.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.update).setMessage(Html.fromHtml(patchUpdateInfo.getMessage()))
                .setCancelable(patchUpdateInfo.getForce() != 1);

        // With no address, or one that is blank after trimming, the prompt shows only a close
        // button with no action.
        if (patchUpdateInfo.getAddr() != null && !"".equals(patchUpdateInfo.getAddr().trim())) {
            // Update is placed in the negative-button slot and Cancel in the positive slot; the
            // other two update prompts use the same arrangement.
            builder.setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {
                @SuppressLint("WrongConstant")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Refuses to start when free space is below 209715200 bytes (200 * 1024 *
                    // 1024). Free space is measured again at click time rather than read from
                    // GameInfo.
                    if (AndroidUtil.getFreeSpaceOnSd() < 209715200L) {
                        Toast.makeText(activity, "sd卡空间不足，无法下载安装补丁", Toast.LENGTH_LONG).show();
                    } else {
                        String sdcardPath = AndroidUtil.getGameExternalStorageDirectory(activity, gameSimpleName);
                        // The name ends in the patch version, so each version downloads to its own
                        // file in the external directory.
                        String saveFileName = "hjsg_patch_" + patchUpdateInfo.getVersion();
                        File saveFile = new File(sdcardPath, saveFileName);
                        try {
                            // The FileDownloader constructor can throw IOException,
                            // ServerNoResponseException or SDErrorException. Each is caught below
                            // with its own message, before any download starts.
                            final FileDownloader fileDownloader = new FileDownloader(activity, patchUpdateInfo.getAddr(), saveFile, 1);
                            doDowanloadProgressAsync(activity, activity.getString(R.string.download), patchUpdateInfo.getForce() != 1, fileDownloader,
                                    new Callback<Long>() {

                                @Override
                                public void onCallback(Long pCallbackValue) {
                                    // A result of -1, or a downloader that reports unfinished, is
                                    // treated as a pause and shown as a percentage. For example,
                                    // 5242880 of 10485760 bytes gives 5242880 * 100 / 10485760 =
                                    // 50%.
                                    if (pCallbackValue == -1 || !fileDownloader.isDownloadFinished()) {
                                        Toast.makeText(activity,
                                                "下载被暂停,当前已下载" + (pCallbackValue * 100 / fileDownloader.getFileSize()) + "%",
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        // 下载成功开始安装
                                        successCallback.onCallback(fileDownloader.getSaveFile());
                                    }
                                }
                            }, new Callback<Exception>() {

                                @Override
                                public void onCallback(Exception pCallbackValue) {
                                    pCallbackValue.printStackTrace();
                                    Toast.makeText(activity, "网络错误，下载失败", Toast.LENGTH_LONG).show();
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, R.string.net_error_try_again, Toast.LENGTH_LONG).show();
                        } catch (ServerNoResponseException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "下载服务器没有反应！", Toast.LENGTH_LONG).show();
                        } catch (SDErrorException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "sd卡空间不足或者无法读取", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }).setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (patchUpdateInfo.getForce() == 1) {// 如果强制升级，取消了关闭程序
                        activity.finish();
                    }
                }
            });
        } else {
            builder.setNegativeButton(R.string.close, null);
        }
        return builder.create();
    }

    /**
     * 版本更新提示框
     * 
     * @Title: createUpdateVersionDialog
     * @param activity
     * @param updateInfo
     * @param gameSimpleName
     * @return Dialog 返回类型
     */
    public static Dialog createUpdateVersionDialog(final Activity activity, final UpdateVersionItem updateInfo, final String gameSimpleName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.update).setMessage(Html.fromHtml(updateInfo.getMessage()))
                .setCancelable(updateInfo.getForce() != 1);

        if (updateInfo.getAddr() != null && !"".equals(updateInfo.getAddr().trim())) {
            builder.setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {
                @SuppressLint("WrongConstant")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String saveFileName = "hjsg" + updateInfo.getVersion() + ".apk";
                        String sdcardPath = AndroidUtil.getGameExternalStorageDirectory(activity, gameSimpleName);
                        File saveFile;
                        // When no external directory is returned, the file goes to the app-private
                        // "temp" directory from getDir, which creates that directory if needed.
                        if (sdcardPath == null) {
                            File filesDir = activity.getDir("temp", Context.MODE_PRIVATE);
                            saveFile = new File(filesDir.getAbsolutePath(), saveFileName);
                        } else {
                            // File joins the directory and "/name" into one path under that
                            // directory.
                            saveFile = new File(sdcardPath, "/" + saveFileName);
                        }
                        final FileDownloader fileDownloader = new FileDownloader(activity, updateInfo.getAddr(), saveFile, 3);
                        doDowanloadProgressAsync(activity, activity.getString(R.string.download), updateInfo.getForce() != 1, fileDownloader, new Callback<Long>() {
                            @Override
                            public void onCallback(Long pCallbackValue) {
                                // Same pause rule as the patch prompt; only a finished download
                                // goes on to installation.
                                if (pCallbackValue == -1 || !fileDownloader.isDownloadFinished()) {
                                    Toast.makeText(activity,
                                            "下载被暂停,当前已下载" + (pCallbackValue * 100 / fileDownloader.getFileSize()) + "%",
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    // 下载成功开始安装
                                    try {
                                        // A missing file at install time is only printed, so the
                                        // user sees no message in that case.
                                        AndroidUtil.installApk(activity, fileDownloader.getSaveFile());
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }, new Callback<Exception>() {
                            @SuppressLint("WrongConstant")
                            @Override
                            public void onCallback(Exception pCallbackValue) {
                                pCallbackValue.printStackTrace();
                                Toast.makeText(activity, "网络错误，下载失败", Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        // Any setup failure, including storage or server errors from the
                        // downloader constructor, is reported to the user as a bad download
                        // address.
                        Toast.makeText(activity, "服务器返回的下载地址有误", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            }).setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (updateInfo.getForce() == 1) {
                        activity.finish();
                    }
                }
            });
        } else {
            builder.setNegativeButton(R.string.close, null);
        }
        return builder.create();
    }

    public static Dialog createUpdateResourceDialog(final Activity activity, final ResourceInfo updateInfo, final String gameSimpleName) {
        // Forced resource updates are marked by status 2 rather than a force flag, and such
        // prompts cannot be cancelled.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.resource_update)
                .setMessage(Html.fromHtml(updateInfo.getDescription())).setCancelable(updateInfo.getStatus() != 2);

        if (updateInfo.getUrl() != null && !"".equals(updateInfo.getUrl().trim())) {
            builder.setNegativeButton(R.string.download_now, new DialogInterface.OnClickListener() {
                @SuppressLint("WrongConstant")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Closes the prompt before downloading so only the progress dialog remains
                        // on screen.
                        dialog.cancel();
                        LogUtil.i("BaseActivity", "download url:" + updateInfo.getUrl());
                        // Every resource download reuses the fixed name "resource", so a later
                        // download writes to the same file.
                        String saveFileName = "resource";
                        String sdcardPath = AndroidUtil.getGameExternalStorageDirectory(activity, gameSimpleName);
                        File saveFile;
                        if (sdcardPath == null) {
                            File filesDir = activity.getDir("temp", Context.MODE_PRIVATE);
                            saveFile = new File(filesDir.getAbsolutePath(), saveFileName);
                            LogUtil.i("BaseActivity", "没有SDCARD，将下载文件保存至:[" + saveFile.getAbsolutePath() + "/" + saveFileName);
                        } else {
                            saveFile = new File(sdcardPath, "/" + saveFileName);
                            LogUtil.i("BaseActivity", "有SDCARD，将下载文件保存至:[" + sdcardPath + "/" + saveFileName);
                        }

                        final FileDownloader fileDownloader = new FileDownloader(activity, updateInfo.getUrl(), saveFile, 2);
                        doDowanloadProgressAsync(activity, activity.getString(R.string.resource_update), updateInfo.getStatus() != 2, fileDownloader, new Callback<Long>() {
                            @Override
                            public void onCallback(Long pCallbackValue) {
                                if (pCallbackValue == -1 || !fileDownloader.isDownloadFinished()) {
                                    Toast.makeText(activity,
                                            "下载被暂停,当前已下载" + (pCallbackValue * 100 / fileDownloader.getFileSize()) + "%",
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    // 下载成功开始解压
                                    AsyncHttpUtil.doWeakAsyncWithOutNotice(activity, new Callable<Boolean>() {
                                        @Override
                                        public Boolean call() throws Exception {
                                            // Runs off the UI thread and extracts the archive into
                                            // the Cocos2d-x writable path. Its boolean result
                                            // selects the success or failure branch below.
                                            return ZipUtil.unZip(fileDownloader.getSaveFile().getAbsolutePath(), Cocos2dxHelper.getCocos2dxWritablePath(), false);
                                        }
                                    }, new Callback<Boolean>() {
                                        @Override
                                        public void onCallback(Boolean pCallbackValue) {
                                            if (pCallbackValue) {

                                                Toast.makeText(activity, "资源加载完成", Toast.LENGTH_LONG).show();
                                                // 如果资源下载成功
                                                // 就将资源下载SharedPreferences设置为true;
                                                SharedPreferences settings = activity.getSharedPreferences("setting",
                                                        Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = settings.edit();
                                                editor.putBoolean("resource_downloaded", true);
                                                // The flag is stored only after a successful
                                                // extraction. commit writes synchronously, so the
                                                // flag is saved before this callback returns.
                                                editor.commit();
                                            } else {
                                                Toast.makeText(activity, "资源加载失败", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }, new Callback<Exception>() {
                                        @Override
                                        public void onCallback(Exception pCallbackValue) {
                                            pCallbackValue.printStackTrace();
                                            // Exceptions thrown during extraction arrive here
                                            // rather than in the false branch above.
                                            Toast.makeText(activity, "资源加载失败，可能是手机容量不足", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }, new Callback<Exception>() {
                            @SuppressLint("WrongConstant")
                            @Override
                            public void onCallback(Exception pCallbackValue) {
                                pCallbackValue.printStackTrace();
                                Toast.makeText(activity, "网络错误，下载失败", Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        // An SDErrorException reports free space in megabytes, for example
                        // 52428800 / 1024 / 1024 = 50.0MB. Every other setup failure shows a
                        // generic server error.
                        if (e instanceof SDErrorException) {// 如果是sd卡空间不足的异常提示
                            Toast.makeText(
                                    activity,
                                    "SD卡空间不足，剩余" + ((float) AndroidUtil.getFreeSpaceOnSd() / 1024 / 1024)
                                            + "MB空间", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity, R.string.server_error, Toast.LENGTH_LONG).show();
                        }
                        e.printStackTrace();
                    }
                }
            }).setPositiveButton(R.string.download_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // For a forced resource update (status 2), the later button finishes the
                    // activity; otherwise the prompt simply closes.
                    if (updateInfo.getStatus() == 2) {
                        activity.finish();
                    }
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Does nothing, so cancelling the prompt, including the dialog.cancel() call
                // above, only closes it.
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        } else {
            builder.setNegativeButton(R.string.close, null);
        }
        return builder.create();
    }

    /**
     * 
     * @Title: doDowanloadProgressAsync
     * @Description: 执行下载并带进度条
     * @param activity
     * @param title
     * @param cancelable
     * @param fileDownloader
     * @param pCallback
     * @param pExceptionCallback
     */
    protected static <T> void doDowanloadProgressAsync(final Activity activity, final String title, final boolean cancelable,
            final FileDownloader fileDownloader, final Callback<Long> pCallback, final Callback<Exception> pExceptionCallback) {
        // onPreExecute builds the progress dialog and onPostExecute reports the outcome, both on
        // the UI thread, while the download runs in doInBackground.
        new AsyncTask<Void, Long, Long>() {

            // Set by doInBackground or by a cancellation; when non-null, onPostExecute calls the
            // exception callback instead of pCallback.
            private Exception mException = null;

            private ProgressBar bar;

            // Self-reference kept so the dialog's cancel listener can cancel this task.
            private AsyncTask asyncTask = null;

            private TextView txt;

            private Dialog mPD;

            @Override
            public void onPreExecute() {
                asyncTask = this;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title);
                View contentView = View.inflate(activity, R.layout.downloading_layout, null);
                builder.setView(contentView);
                mPD = builder.create();
                bar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
                txt = (TextView) contentView.findViewById(R.id.progress_txt);
                bar.setMax(100);
                bar.setProgress(0);
                mPD.show();

                mPD.setCanceledOnTouchOutside(false);
                // Cancelability comes from the caller, so the progress dialog of a forced update
                // cannot be cancelled with the back key.
                mPD.setCancelable(cancelable);
                mPD.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @SuppressLint("WrongConstant")
                    @Override
                    public void onCancel(DialogInterface arg0) {

                        // Cancelling stops the downloader once, shows the paused notice and
                        // cancels the task with interruption. The fields are then cleared, so a
                        // second cancel does nothing more.
                        if (!fileDownloader.isShutdowm()) {
                            fileDownloader.shutdowmDownload();
                            Toast.makeText(activity, R.string.download_paused, Toast.LENGTH_LONG).show();
                        }
                        mPD = null;
                        if (asyncTask != null) {
                            asyncTask.cancel(true);
                        }
                        asyncTask = null;
                    }
                });
                super.onPreExecute();
            }

            @Override
            public Long doInBackground(Void... params) {
                try {
                    // Any exception from download is stored in mException and null is returned, so
                    // onPostExecute takes the error path.
                    return fileDownloader.download(new IDownloadProgressListener() {

                        @Override
                        public void onProgressChanged(long downloadedSzie) {
                            // Calls onProgressUpdate directly instead of publishProgress, so it
                            // runs on the download thread. That is why the text update below is
                            // posted with runOnUiThread.
                            onProgressUpdate(downloadedSzie);
                        }
                    });
                } catch (Exception e) {
                    mException = e;
                    return null;
                }
            }

            @Override
            public void onProgressUpdate(final Long... values) {
                // Percent of the reported file size, for example 3000000 * 100 / 12000000 = 25.
                int percent = (int) (values[0] * 100 / fileDownloader.getFileSize());
                bar.setProgress(percent);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sizes are shown in whole kilobytes by integer division, for example
                        // 3000000 / 1024 = 2929KB.
                        txt.setText(values[0] / 1024 + "KB" + "/" + (fileDownloader.getFileSize()) / 1024 + "KB");
                    }
                });
            }

            @SuppressLint("WrongConstant")
            @Override
            public void onPostExecute(Long result) {
                // A cancelled task is turned into a CancelledException so it follows the exception
                // path.
                if (this.isCancelled()) {
                    mException = new CancelledException();
                }
                try {
                    // mPD is null after a user cancel, and dismiss can throw if the window is
                    // already gone. The empty catch lets the callbacks still run.
                    mPD.dismiss();
                } catch (Exception e) {

                }
                if (mException == null) {

                    // This extracting notice appears after every successful download, including
                    // patch and APK downloads.
                    Toast.makeText(activity, R.string.resource_downloaded_extracting, Toast.LENGTH_LONG).show();
                    pCallback.onCallback(result);
                } else if (pExceptionCallback != null) {

                    // Reached only when an exception callback was supplied; with a null callback
                    // the error is not reported anywhere.
                    pExceptionCallback.onCallback(mException);
                }
                super.onPostExecute(result);
            }

        }.execute();
    }

}

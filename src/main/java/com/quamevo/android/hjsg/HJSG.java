/*
 * Main game Activity. onCreate registers with the native helper and Cocos2d-x, fills the shared
 * game info and loads the native library named in the manifest. It then starts the update check
 * with a patch callback that calls into that library. The other public methods start purchases,
 * report a paid purchase to a callback address, or send fixed attribution events.
 */
package com.quamevo.android.hjsg;

import android.os.Bundle;
import android.widget.Toast;

import com.quamevo.android.base.BaseActivity;
import com.quamevo.android.base.MyCallback;
import com.quamevo.android.bean.GameInfo;
import com.quamevo.android.jni.ZCJniHelper;
import com.quamevo.android.utils.AndroidUtil;
import com.quamevo.constants.Constant;
import com.quamevo.http.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

import standin.attribution.Attribution;
import standin.billing.Billing;

/**
 * 游戏入口：初始化游戏信息，加载游戏的native库，检查更新
 */
public class HJSG extends BaseActivity {

	/** 游戏native库的名字，取自AndroidManifest.xml的meta-data android.app.lib_name */
	public String libFileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this Activity with the native helper; the start-up test reads the package name
		// back through ZCJniHelper.
		ZCJniHelper.setContext(this);
		Cocos2dxHelper.init(this);
		GameInfo.getInstance().initGameInfo(this, Constant.GAME_NAME_SIMPLE);
		libFileName = AndroidUtil.getApplicationMetaDataFromAndroidManifestFile(this, "android.app.lib_name");
		// The library must be loaded before the patch callback below can reach nativeApplayPatch.
		System.loadLibrary(libFileName);
		// The callback returns the patch result: 1 for success and -2 for an unreadable patch, as
		// MyCallback describes.
		checkUpdate(this, Constant.UC_URL, GameInfo.getInstance().getVersionCode(), GameInfo.getInstance().getGameChannel(),
				new MyCallback() {
					@Override
					public Integer onCallback(String oldPath, String newPath, String patchPath) {
						return ZCJniHelper.nativeApplayPatch(oldPath, newPath, patchPath);
					}
				}, true, Constant.GAME_NAME_SIMPLE);
	}

	/**
	 * The purchase runs on the UI thread, and a long toast tells the player the outcome; a null
	 * purchase means it did not complete.
	 */
	public void googlePay(final String commodityId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Billing.Purchase purchase = Billing.purchase(commodityId);
				Toast.makeText(HJSG.this, purchase == null ? "支付未完成" : "支付成功", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * 支付成功后把订单号、商品id和购买凭证发到callback地址
	 */
	public void googlePlay_2(final String orderId, final String itemId, final String callback) {
		// Unlike googlePay, the purchase runs on the calling thread; only the unpaid toast is
		// posted to the UI thread.
		final Billing.Purchase purchase = Billing.purchase(itemId);
		if (purchase == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(HJSG.this, "支付未完成", Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		// The report is sent on a new thread, so the network call stays off the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("order_id", orderId);
				param.put("item_id", purchase.itemId);
				param.put("purchase_token", purchase.purchaseToken);
				// Posts order_id, item_id and purchase_token to the callback address together with
				// the player's uid.
				HttpUtils.doSendPost(GameInfo.getInstance().getUid(), callback, param);
			}
		}).start();
	}

	/**
	 * Each of these three methods reports one fixed event name to Attribution.
	 */
	public void registerAdjust() {
		Attribution.trackEvent("register");
	}

	public void firstGuidAdjust() {
		Attribution.trackEvent("first_guide");
	}

	public void guidEndAdjust() {
		Attribution.trackEvent("guide_end");
	}
}

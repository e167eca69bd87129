package com.quamevo.android.hjsg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quamevo.android.jni.Java_Call_cPlusPlus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * GM聊天发图片：让玩家选一张图片，把图片文件的路径交给native端
 */
public class GmChat extends Activity {

	private static final int PICK_PHOTO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.loadLibrary(getIntent().getStringExtra("__LibName"));
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("image/*");
		startActivityForResult(pick, PICK_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				// 选中的可能是content:地址，复制成文件再交给native端
				File photo = new File(getCacheDir(), "gm_photo");
				InputStream in = getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(photo);
				try {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
					in.close();
				}
				Java_Call_cPlusPlus.photoPath(photo.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		finish();
	}
}

/*
 * Activity that exists only to pick an image. On creation it starts the system content picker.
 * With the result, it copies the chosen image into a cache file and passes that file's path to
 * native code. It then finishes, whether or not a picture was chosen.
 */
package com.quamevo.android.hjsg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quamevo.android.jni.Java_Call_cPlusPlus;
import com.quamevo.android.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * GM聊天发图片：让玩家选一张图片，把图片文件的路径交给native端
 */
public class GmChat extends Activity {

	private static final int PICK_PHOTO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads the library named in the __LibName extra before any native call is made.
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
				// The fixed cache name means each pick overwrites the previous copy.
				FileUtil.copy(getContentResolver().openInputStream(data.getData()), new FileOutputStream(photo));
				Java_Call_cPlusPlus.photoPath(photo.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		finish();
	}
}

/*
 * Declares three static native methods implemented by the app's loaded native library.
 */
package com.quamevo.android.jni;

public class Java_Call_cPlusPlus {
	
	public static native String getApkVersion();
	
	public static native void photoPath(String path);
	
	public static native String getSoName();
	
}

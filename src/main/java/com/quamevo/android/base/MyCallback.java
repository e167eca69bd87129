/*
 * Hook that merges a patch file into an old package to build a new package.
 */
package com.quamevo.android.base;

/**
 * 合并补丁的回调：旧安装包、新安装包、补丁文件的路径，返回 1 表示成功，-2 表示补丁无法读取
 */
public interface MyCallback {

	Integer onCallback(String oldPath, String newPath, String patchPath);
}

/*
 * Immutable description of one downloadable package, complete or patch. It holds the version, the
 * message for the player, the download address, the force flag and the expected MD5 checksum of
 * the file.
 */
package com.quamevo.android.bean;

/**
 * 一个可更新的安装包（完整包或补丁包）
 */
public class UpdateVersionItem {

	private String version;

	private String message;

	private String addr;

	private int force;// 1 表示强制更新

	private String md5;

	public UpdateVersionItem(String version, String message, String addr, int force, String md5) {
		this.version = version;
		this.message = message;
		this.addr = addr;
		this.force = force;
		this.md5 = md5;
	}

	public String getVersion() {
		return version;
	}

	public String getMessage() {
		return message;
	}

	public String getAddr() {
		return addr;
	}

	public int getForce() {
		return force;
	}

	public String getMD5() {
		return md5;
	}
}

/*
 * Mutable result of a version check, filled through its setters. A status of 1 means an update
 * exists. The type then picks which of the two items describes it: 1 for the patch package and 2
 * for the complete package.
 */
package com.quamevo.android.bean;

/**
 * 版本更新信息：status 为 1 时有更新，type 1 为补丁更新，2 为完整包更新
 */
public class UpdateVersionInfo {

	private int status;

	private int type;

	private UpdateVersionItem completePackage;

	private UpdateVersionItem patchPackage;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public UpdateVersionItem getCompletePackage() {
		return completePackage;
	}

	public void setCompletePackage(UpdateVersionItem completePackage) {
		this.completePackage = completePackage;
	}

	public UpdateVersionItem getPatchPackage() {
		return patchPackage;
	}

	public void setPatchPackage(UpdateVersionItem patchPackage) {
		this.patchPackage = patchPackage;
	}
}

/*
 * Immutable offer of one resource pack, made of a description, a download address, a version and a
 * status. A status of 2 means the download is forced.
 */
package com.quamevo.android.bean;

/**
 * 资源包更新信息：status 为 2 时强制下载
 */
public class ResourceInfo {

	private String description;

	private String url;

	private String version;

	private int status;

	public ResourceInfo(String description, String url, String version, int status) {
		this.description = description;
		this.url = url;
		this.version = version;
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public int getStatus() {
		return status;
	}
}

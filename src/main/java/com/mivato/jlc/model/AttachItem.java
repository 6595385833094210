/*
 * Holds one order attachment as Gson builds it from the "attachments" list of request 7001.
 * Because it is Serializable, it can be put in an Intent or a Bundle.
 */
package com.mivato.jlc.model;

import java.io.Serializable;

/**
 * An attachment of an order: the listed file on the server, the file chosen for upload, or the
 * progress and local path of a download.
 */
public class AttachItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * An Integer, so it is null when the reply has no id; with no setter, it comes only from the
	 * reply.
	 */
	private Integer attachId;
	private int attachType;
	private int attachNumber;
	private String fileName;
	/** Size in bytes. */
	private long fileSize;
	/** Bytes downloaded so far. */
	private long loadedSize;
	/** Where the downloaded file is saved on the device. */
	private String localPath;
	private String remark;

	public Integer getAttachId() {
		return attachId;
	}

	public int getAttachType() {
		return attachType;
	}

	public void setAttachType(int attachType) {
		this.attachType = attachType;
	}

	public int getAttachNumber() {
		return attachNumber;
	}

	public void setAttachNumber(int attachNumber) {
		this.attachNumber = attachNumber;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public long getLoadedSize() {
		return loadedSize;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}

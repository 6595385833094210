/*
 * Serializable bean used in both directions. The form fields (type, target, subject, content,
 * advice, linker, attachment) have setters, while the id, time, status and reply fields have only
 * getters and arrive filled in. complainType decides which target applies: order for 1001,
 * steelInfo for 1002, complainUser for 1003. Attachments split the same way, with attachFile for
 * PCB and attachPath for stencil. Some setters are named after the form rather than the field,
 * e.g. setUser and setAttach.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * After-sale complaint about a PCB order (type 1001), a stencil order (1002) or staff (1003):
 * the form the customer fills in and the record with the reply that the server returns.
 */
public class ComplainDetail implements Serializable {

	/**
	 * Held at 1 so that instances serialized before a compatible field change can still be read
	 * back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed and without a setter, so it is null on a complaint still being filled in.
	 */
	private Integer complainId;

	/** 1001 PCB, 1002 stencil, 1003 staff. */
	private Integer complainType;

	/** PCB order complained about. */
	private PcbOrder order;

	/** Stencil order complained about. */
	private SteelInfo steelInfo;

	/** Staff member complained about. */
	private String complainUser;

	/**
	 * Short title of the complaint; content holds the full text.
	 */
	private String subject;

	private String content;

	private String advice;

	/**
	 * Who to reach about the complaint, with linkerPhone.
	 */
	private String linkerName;

	private String linkerPhone;

	/** Local path of the file attached to a PCB complaint. */
	private String attachFile;

	/** Local path of the file attached to a stencil complaint. */
	private String attachPath;

	/**
	 * Read-only, like status, replyContent, replyTime and judge.
	 */
	private Date complainTime;

	private String status;

	/** Replies, separated by "&lt;br/&gt;&lt;br/&gt;". */
	private String replyContent;

	private Date replyTime;

	/** The customer's verdict on the reply, e.g. "valid". */
	private String judge;

	/**
	 * Null unless the bean was built from a stored record.
	 */
	public Integer getComplainId() {
		return complainId;
	}

	public Integer getComplainType() {
		return complainType;
	}

	public void setComplainType(Integer complainType) {
		// Set this before choosing a target, since the type decides which of order, steelInfo and
		// complainUser applies.
		this.complainType = complainType;
	}

	public PcbOrder getOrder() {
		return order;
	}

	public void setOrder(PcbOrder order) {
		this.order = order;
	}

	public SteelInfo getSteelInfo() {
		return steelInfo;
	}

	public void setSteelInfo(SteelInfo steelInfo) {
		this.steelInfo = steelInfo;
	}

	public String getComplainUser() {
		return complainUser;
	}

	/** Sets {@code complainUser}. */
	public void setUser(String complainUser) {
		this.complainUser = complainUser;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAdvice() {
		return advice;
	}

	public void setAdvice(String advice) {
		this.advice = advice;
	}

	public String getLinkerName() {
		return linkerName;
	}

	public void setLinkerName(String linkerName) {
		this.linkerName = linkerName;
	}

	public String getLinkerPhone() {
		return linkerPhone;
	}

	public void setLinkerPhone(String linkerPhone) {
		this.linkerPhone = linkerPhone;
	}

	public String getAttachFile() {
		return attachFile;
	}

	public void setAttachFile(String attachFile) {
		this.attachFile = attachFile;
	}

	public String getAttachPath() {
		return attachPath;
	}

	/** Sets {@code attachPath}. */
	public void setAttach(String attachPath) {
		// Writes attachPath, the stencil attachment, not attachFile.
		this.attachPath = attachPath;
	}

	public Date getComplainTime() {
		return complainTime;
	}

	public String getStatus() {
		return status;
	}

	public String getReplyContent() {
		return replyContent;
	}

	public Date getReplyTime() {
		return replyTime;
	}

	public String getJudge() {
		return judge;
	}
}

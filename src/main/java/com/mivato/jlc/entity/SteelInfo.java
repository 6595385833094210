/*
 * Carries a stencil order in both directions. The order form fills in the standard, count,
 * options, files, PCB link, invoice and delivery choices through setters, and OrderParamBuilder
 * serializes the whole bean with the shared Gson into the "steel" form field. State, fees, dates
 * and the schedule have only getters and arrive by deserialization. The same class also serves as
 * a checkable list row and as an entry in the stencil standard list. Because the whole bean is
 * serialized, a field added here is sent to the server unless that Gson excludes it.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import com.mivato.jlc.model.ExpressInfo;

/**
 * A stencil (steel mesh) order: the stencil standard, number and options, its files, the
 * linked PCB order, the invoice, delivery and contacts, and the state, fees and schedule that the
 * server reports. A stencil chosen on the PCB order form is also kept in this bean; standards in
 * the standard list come as this bean too (id, name, price, valid area).
 */
public class SteelInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Server id of the stencil order; the one-argument constructor sets only this, leaving every
	 * other field null or false.
	 */
	private Integer orderId;

	/** Ids of the PCB orders that the stencil order is made for. */
	private String orderIds;

	private String orderCode;

	private String orderType;

	private String pcbFileNames;

	/** Id of the order that this one repeats; null for a new order. */
	private Integer backOrderId;

	private Integer standardId;

	private String standardName;

	/**
	 * Both prices are taken as given; nothing here derives one from the other or multiplies either
	 * by steelNumber.
	 */
	private BigDecimal price;

	private BigDecimal originalPrice;

	/**
	 * Kept as the server's text; it is not parsed into dimensions here.
	 */
	private String validArea;

	/** Number of stencils. */
	private Integer steelNumber;

	private String steelPurpose;

	private String needMark;

	private String polishingProcess;

	private String packingType;

	private String projectDesire;

	private String remark;

	/** Local path of the stencil file to upload, or its name on the server. */
	private String steelFile;

	/**
	 * Name of the stencil file on the server, kept apart from steelFile, which may still hold a
	 * local path before upload.
	 */
	private String steelFileName;

	private String backFileName;

	/** Express number of a file sent by post instead of uploaded. */
	private String fileExpress;

	private String fileExpressName;

	/** Whether the stencil file is the PCB file. */
	private boolean fileSame;

	/** Whether the stencil goes with a PCB order. */
	private boolean relatePcb;

	private PcbOrder pcbOrder;

	private ReceiverInfo receiverInfo;

	private ContactInfo2 contactInfo;

	/** Express company and product (freight mode). */
	private ExpressInfo express;

	private String expressNo;

	private String expressUrl;

	/** Whether the logistic trace can be shown in the app. */
	private boolean logisticEnabled;

	private boolean expressEditable;

	private boolean provinceEditable;

	/** Whether a delivery bill goes with the goods. */
	private boolean deliverBill;

	/** Code of the chosen invoice type. */
	private String invoice;

	private String isInvoice;

	private String invoiceTitle;

	private String receiptTitle;

	private String deductType;

	/** Amount payable. */
	private BigDecimal amount;

	/**
	 * The money fields amount, totalMoney, onlineMoney and expressMoney are independent values; no
	 * method here sums one into another.
	 */
	private BigDecimal totalMoney;

	private BigDecimal onlineMoney;

	private BigDecimal expressMoney;

	private List<FeeItem> onlineFees;

	private List<FeeItem> expressFees;

	private Date orderDate;

	private Date confirmTime;

	private String orderWay;

	private String orderStatus;

	private String produceStatus;

	private String auditResult;

	/** Schedule, one list of steps per stencil. */
	private List<List<ScheduleNode>> scheduleGroups;

	/** Selection in a list. */
	private boolean checked;

	/**
	 * Starts with every field null or false; the order form then fills it through the setters.
	 */
	public SteelInfo() {
	}

	public SteelInfo(Integer orderId) {
		this.orderId = orderId;
	}

	public Integer getOrderId() {
		return orderId;
	}

	public void setOrderId(Integer orderId) {
		this.orderId = orderId;
	}

	/**
	 * There is no getter, so this value reaches the server only through the serialized JSON; its
	 * format is whatever the caller builds.
	 */
	public void setOrderIds(String orderIds) {
		this.orderIds = orderIds;
	}

	public String getOrderCode() {
		return orderCode;
	}

	/**
	 * Write-only on the client like orderIds: sent in the serialized order and never read back
	 * here.
	 */
	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	/**
	 * Write-only: the names go out in the serialized order for the server to match against.
	 */
	public void setPcbFileNames(String pcbFileNames) {
		this.pcbFileNames = pcbFileNames;
	}

	/**
	 * There is no setter, so a non-null value comes only from deserializing a server reply.
	 */
	public Integer getBackOrderId() {
		return backOrderId;
	}

	public Integer getStandardId() {
		return standardId;
	}

	public void setStandardId(Integer standardId) {
		this.standardId = standardId;
	}

	public String getStandardName() {
		return standardName;
	}

	public void setStandardName(String standardName) {
		this.standardName = standardName;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public BigDecimal getOriginalPrice() {
		return originalPrice;
	}

	public String getValidArea() {
		return validArea;
	}

	public Integer getSteelNumber() {
		return steelNumber;
	}

	public void setSteelNumber(Integer steelNumber) {
		this.steelNumber = steelNumber;
	}

	public String getSteelPurpose() {
		return steelPurpose;
	}

	public void setSteelPurpose(String steelPurpose) {
		this.steelPurpose = steelPurpose;
	}

	public String getNeedMark() {
		return needMark;
	}

	public void setNeedMark(String needMark) {
		this.needMark = needMark;
	}

	public String getPolishingProcess() {
		return polishingProcess;
	}

	public void setPolishingProcess(String polishingProcess) {
		this.polishingProcess = polishingProcess;
	}

	public String getPackingType() {
		return packingType;
	}

	public void setPackingType(String packingType) {
		this.packingType = packingType;
	}

	public String getProjectDesire() {
		return projectDesire;
	}

	public void setProjectDesire(String projectDesire) {
		this.projectDesire = projectDesire;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getSteelFile() {
		return steelFile;
	}

	/**
	 * OrderParamBuilder derives the "file_name" field from this value through
	 * FileUtil.getFileName, so it must be set before the upload parameters are built.
	 */
	public void setSteelFile(String steelFile) {
		this.steelFile = steelFile;
	}

	public String getSteelFileName() {
		return steelFileName;
	}

	public String getBackFileName() {
		return backFileName;
	}

	public String getFileExpress() {
		return fileExpress;
	}

	public String getFileExpressName() {
		return fileExpressName;
	}

	public boolean isFileSame() {
		return fileSame;
	}

	public void setFileSame(boolean fileSame) {
		this.fileSame = fileSame;
	}

	public boolean isRelatePcb() {
		return relatePcb;
	}

	public void setRelatePcb(boolean relatePcb) {
		this.relatePcb = relatePcb;
	}

	public PcbOrder getPcbOrder() {
		return pcbOrder;
	}

	/**
	 * The full PcbOrder is stored, so serializing this bean nests the PCB order's JSON inside the
	 * "steel" field.
	 */
	public void setPcbOrder(PcbOrder pcbOrder) {
		this.pcbOrder = pcbOrder;
	}

	public ReceiverInfo getReceiverInfo() {
		return receiverInfo;
	}

	public void setReceiverInfo(ReceiverInfo receiverInfo) {
		this.receiverInfo = receiverInfo;
	}

	public ContactInfo2 getContactInfo() {
		return contactInfo;
	}

	public void setContactInfo(ContactInfo2 contactInfo) {
		this.contactInfo = contactInfo;
	}

	public ExpressInfo getExpress() {
		return express;
	}

	public void setExpress(ExpressInfo express) {
		this.express = express;
	}

	public String getExpressNo() {
		return expressNo;
	}

	public String getExpressUrl() {
		return expressUrl;
	}

	public boolean getLogisticEnabled() {
		return logisticEnabled;
	}

	public boolean isExpressEditable() {
		return expressEditable;
	}

	public boolean isProvinceEditable() {
		return provinceEditable;
	}

	public boolean getDeliverBill() {
		return deliverBill;
	}

	public void setDeliverBill(boolean deliverBill) {
		this.deliverBill = deliverBill;
	}

	public void setInvoice(String invoice) {
		this.invoice = invoice;
	}

	public String getIsInvoice() {
		return isInvoice;
	}

	public String getInvoiceTitle() {
		return invoiceTitle;
	}

	public String getReceiptTitle() {
		return receiptTitle;
	}

	public void setReceiptTitle(String receiptTitle) {
		this.receiptTitle = receiptTitle;
	}

	public String getDeductType() {
		return deductType;
	}

	public void setDeductType(String deductType) {
		this.deductType = deductType;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public BigDecimal getTotalMoney() {
		return totalMoney;
	}

	public BigDecimal getOnlineMoney() {
		return onlineMoney;
	}

	/**
	 * Set this together with setOnlineFees so the sum and its items agree; nothing here checks
	 * that they do.
	 */
	public void setOnlineMoney(BigDecimal onlineMoney) {
		this.onlineMoney = onlineMoney;
	}

	public BigDecimal getExpressMoney() {
		return expressMoney;
	}

	public void setExpressMoney(BigDecimal expressMoney) {
		this.expressMoney = expressMoney;
	}

	public List<FeeItem> getOnlineFees() {
		return onlineFees;
	}

	public void setOnlineFees(List<FeeItem> onlineFees) {
		this.onlineFees = onlineFees;
	}

	public List<FeeItem> getExpressFees() {
		return expressFees;
	}

	public void setExpressFees(List<FeeItem> expressFees) {
		this.expressFees = expressFees;
	}

	public Date getOrderDate() {
		return orderDate;
	}

	public Date getConfirmTime() {
		return confirmTime;
	}

	public String getOrderWay() {
		return orderWay;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public String getProduceStatus() {
		return produceStatus;
	}

	public String getAuditResult() {
		return auditResult;
	}

	/**
	 * Returns the nested list itself, not a copy, so a caller's changes show in the bean; it is
	 * null until deserialization fills it.
	 */
	public List<List<ScheduleNode>> getScheduleGroups() {
		return scheduleGroups;
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Only UI selection; like every other non-transient field it is still written out when the
	 * bean is serialized.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}

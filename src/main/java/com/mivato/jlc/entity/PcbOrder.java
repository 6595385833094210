/*
 * Carries an order's data as a bean whose only behaviour is two derived checks: isInvoice() reads
 * invoiceType, and hasSteelInfo() reads steelInfo. Most fields have only getters, while the values
 * chosen on the order and price screens have setters. Objects and boxed numbers default to null
 * and the boolean flags to false, so a missing value reads as null for the former and as false for
 * the latter. Lists, dates and nested objects are stored and returned as the same instances, never
 * copied.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import com.mivato.jlc.model.ExpressInfo;
import com.mivato.jlc.model.StencilInfo;

/**
 * A PCB order: the board (layers, size, quantity, colours, thickness), the panel ("stencil")
 * and its options, the invoice, delivery and contacts, and the state, fees and schedule that the
 * server reports. It is also the price request of the pricing screens, and a quality-control
 * shortage record (lack number, settle and refund types) of an order.
 */
public class PcbOrder implements Serializable {

	/**
	 * The value is kept fixed so that serialized orders stay readable when fields change. Changing
	 * it makes earlier serialized orders fail to load with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Like the other ids, this is boxed, so it is null when not given. Unboxing a null Integer
	 * into an int throws NullPointerException.
	 */
	private Integer id;

	private Integer customerOrderId;

	private Integer produceOrderId;

	/** Production (work in progress) id used by the schedule. */
	private Integer wipId;

	private Integer incodeId;

	private Integer smtOrderId;

	private String orderCode;

	/** "1" sample order, "0" batch order. */
	private String orderType;

	/** Id of the order that this one repeats; null for a new order. */
	private Integer backOrder;

	/** One-line summary of the order. */
	private String description;

	private String facilitator;

	private String insideNumber;

	private String produceCode;

	private String produceFactory;

	private Integer layer;

	/** Board width in cm. */
	private BigDecimal width;

	/** Board length in cm. */
	private BigDecimal length;

	/**
	 * Separate from width and has a setter only. setWidth and setOrderWidth never touch each
	 * other, so a caller that needs both must set both.
	 */
	private BigDecimal orderWidth;

	private BigDecimal orderLength;

	/**
	 * count and orderCount are likewise independent. actualCount is a third value that the class
	 * does not derive from either of them.
	 */
	private Integer count;

	private Integer orderCount;

	/** Board thickness asked on the price form. */
	private BigDecimal ply;

	private String layerRank;

	/** Solder mask colour. */
	private String adornColor;

	/** Silkscreen colour. */
	private String charfontColor;

	private String adornPut;

	private String adornBestrow;

	private String testProduct;

	private String copperDeep;

	/**
	 * A primitive flag beside halfHoleCount, which is text. When absent, the flag reads false
	 * while the count reads null.
	 */
	private boolean halfHole;

	private String halfHoleCount;

	private String displaceFile;

	private String afterStencilSize;

	private String littleUnitSize;

	/**
	 * Text despite its "is" prefix; it is read through getIsStandard.
	 */
	private String isStandard;

	/** Panel chosen for a batch order. */
	private StencilInfo stencil;

	private String stencilType;

	/**
	 * stencilLayer, stencilCount and stencilNumber are boxed and null when absent. Of the stencil
	 * fields, only stencilNumber and stencilPly can be set here.
	 */
	private Integer stencilLayer;

	private Integer stencilCount;

	private Integer stencilNumber;

	private BigDecimal stencilWidth;

	private BigDecimal stencilLength;

	private BigDecimal stencilPly;

	/** Count actually produced: the order count or the panel count. */
	private Integer actualCount;

	/**
	 * actualLength and actualWidth have setters of their own. They are not derived from length,
	 * width or the stencil sizes.
	 */
	private BigDecimal actualLength;

	private BigDecimal actualWidth;

	private String packingType;

	private String packageRequire;

	private boolean codeOut;

	/** Whether the customer code is printed on the board. */
	private boolean posCuscode;

	/** Whether a date is printed on each piece. */
	private boolean needDateInPiece;

	/**
	 * Each flag here is independent: setting one never changes another field.
	 */
	private boolean needBargain;

	private boolean needBook;

	private boolean bind;

	private boolean smtNeed;

	private boolean receiptNeed;

	private boolean steelNeed;

	/** Stencil ordered with the board, or null. */
	private SteelInfo steelInfo;

	/** Requested delivery term. */
	private String achieveDate;

	/**
	 * Text, while deliverTime below is a Date. The two names differ by a single letter but are
	 * separate fields with separate getters.
	 */
	private String deliveryTime;

	private Date deliverTime;

	private Date deliveryDate;

	private Integer deliveryNum;

	private Date sendDate;

	private Date confirmTime;

	private Date createTime;

	private Date orderDate;

	private Date orderTime;

	/**
	 * Like all sizes, weights and sums here, this is a BigDecimal, which keeps decimal values
	 * exact. For example, 0.1 plus 0.2 gives 0.3, where double arithmetic gives
	 * 0.30000000000000004.
	 */
	private BigDecimal grossWeight;

	private BigDecimal freightMoney;

	/** Value of the chosen invoice type; empty when no invoice is wanted. */
	private String invoiceType;

	private String invoiceTitle;

	private String invoiceMode;

	private String invoiceNote;

	/** Whether an invoice goes with the order, as the text shown. */
	private String isInvoice;

	/** Invoice details for invoice types sent with the goods. */
	private InvoiceInfo invoiceInfo;

	/** Invoice types open to this order. */
	private List<InvoiceType> invoiceTypes;

	private String receiptTitle;

	private String deductType;

	/**
	 * Compare money with compareTo, not equals. BigDecimal equals also checks scale, so 10.0 and
	 * 10.00 are unequal by equals but equal by compareTo.
	 */
	private BigDecimal totalMoney;

	private BigDecimal payMoney;

	private BigDecimal onlineMoney;

	private BigDecimal expressMoney;

	/**
	 * The fee lists stay null when not given. The getters hand out the lists themselves, so
	 * callers must check for null, and edits to a returned list change this order.
	 */
	private List<FeeItem> feeItems;

	private List<FeeItem> onlineFees;

	private List<FeeItem> expressFees;

	private ReceiverInfo receiverInfo;

	private ContactInfo2 contactInfo;

	/** Express company and product (freight mode). */
	private ExpressInfo express;

	/**
	 * expressNo and expressUrl are separate read-only text; the class never builds the URL from
	 * the number.
	 */
	private String expressNo;

	/** Page of the express company where the parcel can be followed. */
	private String expressUrl;

	/** Whether the logistic trace can be shown in the app. */
	private boolean tracked;

	private boolean provinceEditable;

	private boolean modifiable;

	/**
	 * The status fields are plain text with getters only, and the class interprets none of them.
	 */
	private String orderStatus;

	private String statusText;

	private String produceStatus;

	private String auditResult;

	private String submitState;

	private String remark;

	private String orderRemark;

	/** Name of the PCB file. */
	private String fileName;

	/** Local path of the PCB file to upload. */
	private String pcbFile;

	/** File name of the order that is repeated. */
	private String backFileName;

	/**
	 * Null until given. Each node carries its own transient layout map, which is not kept when
	 * this order is serialized.
	 */
	private List<ScheduleNode> scheduleNodes;

	private boolean showSmtSchedule;

	/** Number of boards short of the order. */
	private Integer lackNumber;

	private String lackReason;

	/**
	 * The settle status and result are text for display; of the settle fields, only settleType can
	 * be changed here.
	 */
	private String settleStatus;

	private String settleResult;

	private String settleType;

	private String settleTypeName;

	/**
	 * Choice lists of InvoiceType items for the shortage record. settleType and refundType are
	 * plain strings set separately, and the class never checks them against these lists.
	 */
	private List<InvoiceType> settleTypes;

	private List<InvoiceType> refundTypes;

	private String refundType;

	/** Selection in a list. */
	private boolean checked;

	/**
	 * Leaves every field at its default: null for objects and boxed numbers, false for the flags.
	 */
	public PcbOrder() {
	}

	/**
	 * Fills only orderType and produceOrderId; every other field keeps its default. For instance,
	 * getLayer() returns null until setLayer is called.
	 */
	public PcbOrder(String orderType, Integer produceOrderId) {
		this.orderType = orderType;
		this.produceOrderId = produceOrderId;
	}

	/**
	 * There is no setter, so on orders built with either constructor the id stays null.
	 */
	public Integer getId() {
		return id;
	}

	public Integer getCustomerOrderId() {
		return customerOrderId;
	}

	public void setCustomerOrderId(Integer customerOrderId) {
		this.customerOrderId = customerOrderId;
	}

	public Integer getProduceOrderId() {
		return produceOrderId;
	}

	public void setProduceOrderId(Integer produceOrderId) {
		this.produceOrderId = produceOrderId;
	}

	public Integer getWipId() {
		return wipId;
	}

	public Integer getIncodeId() {
		return incodeId;
	}

	public Integer getSmtOrderId() {
		return smtOrderId;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public Integer getBackOrder() {
		return backOrder;
	}

	public String getDescription() {
		return description;
	}

	public String getFacilitator() {
		return facilitator;
	}

	public String getInsideNumber() {
		return insideNumber;
	}

	public String getProduceCode() {
		return produceCode;
	}

	public String getProduceFactory() {
		return produceFactory;
	}

	public Integer getLayer() {
		return layer;
	}

	public void setLayer(Integer layer) {
		this.layer = layer;
	}

	public BigDecimal getWidth() {
		return width;
	}

	public void setWidth(BigDecimal width) {
		this.width = width;
	}

	public BigDecimal getLength() {
		return length;
	}

	public void setLength(BigDecimal length) {
		this.length = length;
	}

	public void setOrderWidth(BigDecimal orderWidth) {
		this.orderWidth = orderWidth;
	}

	public void setOrderLength(BigDecimal orderLength) {
		this.orderLength = orderLength;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public void setOrderCount(Integer orderCount) {
		this.orderCount = orderCount;
	}

	public void setPly(BigDecimal ply) {
		this.ply = ply;
	}

	public void setLayerRank(String layerRank) {
		this.layerRank = layerRank;
	}

	public String getAdornColor() {
		return adornColor;
	}

	public void setAdornColor(String adornColor) {
		this.adornColor = adornColor;
	}

	public String getCharfontColor() {
		return charfontColor;
	}

	public void setCharfontColor(String charfontColor) {
		this.charfontColor = charfontColor;
	}

	public String getAdornPut() {
		return adornPut;
	}

	public void setAdornPut(String adornPut) {
		this.adornPut = adornPut;
	}

	public String getAdornBestrow() {
		return adornBestrow;
	}

	public void setAdornBestrow(String adornBestrow) {
		this.adornBestrow = adornBestrow;
	}

	public String getTestProduct() {
		return testProduct;
	}

	public void setTestProduct(String testProduct) {
		this.testProduct = testProduct;
	}

	public String getCopperDeep() {
		return copperDeep;
	}

	public boolean isHalfHole() {
		return halfHole;
	}

	public String getHalfHoleCount() {
		return halfHoleCount;
	}

	public String getDisplaceFile() {
		return displaceFile;
	}

	public String getAfterStencilSize() {
		return afterStencilSize;
	}

	public String getLittleUnitSize() {
		return littleUnitSize;
	}

	public String getIsStandard() {
		return isStandard;
	}

	public StencilInfo getStencil() {
		return stencil;
	}

	/**
	 * Stores the StencilInfo reference only. stencilType, stencilCount and the other stencil
	 * fields are not updated from it.
	 */
	public void setStencil(StencilInfo stencil) {
		this.stencil = stencil;
	}

	public String getStencilType() {
		return stencilType;
	}

	public Integer getStencilLayer() {
		return stencilLayer;
	}

	public Integer getStencilCount() {
		return stencilCount;
	}

	public Integer getStencilNumber() {
		return stencilNumber;
	}

	public void setStencilNumber(Integer stencilNumber) {
		this.stencilNumber = stencilNumber;
	}

	public BigDecimal getStencilWidth() {
		return stencilWidth;
	}

	public BigDecimal getStencilLength() {
		return stencilLength;
	}

	public BigDecimal getStencilPly() {
		return stencilPly;
	}

	public void setStencilPly(BigDecimal stencilPly) {
		this.stencilPly = stencilPly;
	}

	public Integer getActualCount() {
		return actualCount;
	}

	public void setActualCount(Integer actualCount) {
		this.actualCount = actualCount;
	}

	public BigDecimal getActualLength() {
		return actualLength;
	}

	public void setActualLength(BigDecimal actualLength) {
		this.actualLength = actualLength;
	}

	public BigDecimal getActualWidth() {
		return actualWidth;
	}

	public void setActualWidth(BigDecimal actualWidth) {
		this.actualWidth = actualWidth;
	}

	public String getPackingType() {
		return packingType;
	}

	public void setPackingType(String packingType) {
		this.packingType = packingType;
	}

	public String getPackageRequire() {
		return packageRequire;
	}

	public boolean isCodeOut() {
		return codeOut;
	}

	public void setCodeOut(boolean codeOut) {
		this.codeOut = codeOut;
	}

	public void setPosCuscode(boolean posCuscode) {
		this.posCuscode = posCuscode;
	}

	/** Returns {@code posCuscode}. */
	public boolean isPostCuscode() {
		return posCuscode;
	}

	public boolean isNeedDateInPiece() {
		return needDateInPiece;
	}

	/** Sets {@code needDateInPiece}. */
	public void setAddDateInPiece(boolean needDateInPiece) {
		this.needDateInPiece = needDateInPiece;
	}

	public boolean isNeedBargain() {
		return needBargain;
	}

	public void setNeedBook(boolean needBook) {
		this.needBook = needBook;
	}

	public boolean isBind() {
		return bind;
	}

	public void setBind(boolean bind) {
		this.bind = bind;
	}

	public void setSmtNeed(boolean smtNeed) {
		this.smtNeed = smtNeed;
	}

	public void setReceiptNeed(boolean receiptNeed) {
		this.receiptNeed = receiptNeed;
	}

	public boolean isSteelNeed() {
		return steelNeed;
	}

	public void setSteelNeed(boolean steelNeed) {
		this.steelNeed = steelNeed;
	}

	public SteelInfo getSteelInfo() {
		return steelInfo;
	}

	/** Sets {@code steelInfo}. */
	public void setSteel(SteelInfo steelInfo) {
		// Once a non-null value is stored, hasSteelInfo() returns true whatever steelNeed holds.
		// Storing null makes it false again.
		this.steelInfo = steelInfo;
	}

	public String getAchieveDate() {
		return achieveDate;
	}

	public void setAchieveDate(String achieveDate) {
		this.achieveDate = achieveDate;
	}

	public String getDeliveryTime() {
		return deliveryTime;
	}

	/**
	 * Returns the stored Date instance itself, so calling setTime on it also changes this order's
	 * value.
	 */
	public Date getDeliverTime() {
		return deliverTime;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public Integer getDeliveryNum() {
		return deliveryNum;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public Date getConfirmTime() {
		return confirmTime;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public Date getOrderDate() {
		return orderDate;
	}

	public Date getOrderTime() {
		return orderTime;
	}

	public BigDecimal getGrossWeight() {
		return grossWeight;
	}

	public BigDecimal getFreightMoney() {
		return freightMoney;
	}

	public String getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(String invoiceType) {
		this.invoiceType = invoiceType;
	}

	public String getInvoiceTitle() {
		return invoiceTitle;
	}

	public void setInvoiceTitle(String invoiceTitle) {
		this.invoiceTitle = invoiceTitle;
	}

	public String getInvoiceMode() {
		return invoiceMode;
	}

	public void setInvoiceNote(String invoiceNote) {
		this.invoiceNote = invoiceNote;
	}

	public String getIsInvoice() {
		return isInvoice;
	}

	/** Sets {@code invoiceInfo}. */
	public void setInvoice(InvoiceInfo invoiceInfo) {
		this.invoiceInfo = invoiceInfo;
	}

	/**
	 * Returns the same list instance. Its InvoiceType items carry the values that setInvoiceType
	 * is meant to store.
	 */
	public List<InvoiceType> getInvoiceTypes() {
		return invoiceTypes;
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

	public BigDecimal getTotalMoney() {
		return totalMoney;
	}

	public BigDecimal getPayMoney() {
		return payMoney;
	}

	public BigDecimal getOnlineMoney() {
		return onlineMoney;
	}

	public BigDecimal getExpressMoney() {
		return expressMoney;
	}

	public List<FeeItem> getFeeItems() {
		return feeItems;
	}

	public List<FeeItem> getOnlineFees() {
		return onlineFees;
	}

	public List<FeeItem> getExpressFees() {
		return expressFees;
	}

	public ReceiverInfo getReceiverInfo() {
		return receiverInfo;
	}

	/**
	 * Stores the given address itself, not a copy, so later edits through getReceiverInfo change
	 * this order's address.
	 */
	public void setReceiverInfo(ReceiverInfo receiverInfo) {
		this.receiverInfo = receiverInfo;
	}

	public ContactInfo2 getContactInfo() {
		return contactInfo;
	}

	/**
	 * Stores the given object itself, so later edits to it show through getContactInfo.
	 */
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

	public boolean isTracked() {
		return tracked;
	}

	public boolean isProvinceEditable() {
		return provinceEditable;
	}

	public boolean isModifiable() {
		return modifiable;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public String getStatusText() {
		return statusText;
	}

	public String getProduceStatus() {
		return produceStatus;
	}

	public String getAuditResult() {
		return auditResult;
	}

	public void setSubmitState(String submitState) {
		this.submitState = submitState;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getOrderRemark() {
		return orderRemark;
	}

	public void setOrderRemark(String orderRemark) {
		this.orderRemark = orderRemark;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPcbFile() {
		return pcbFile;
	}

	public void setPcbFile(String pcbFile) {
		this.pcbFile = pcbFile;
	}

	public String getBackFileName() {
		return backFileName;
	}

	public List<ScheduleNode> getScheduleNodes() {
		return scheduleNodes;
	}

	public boolean isShowSmtSchedule() {
		return showSmtSchedule;
	}

	public Integer getLackNumber() {
		return lackNumber;
	}

	public String getLackReason() {
		return lackReason;
	}

	public String getSettleStatus() {
		return settleStatus;
	}

	public String getSettleResult() {
		return settleResult;
	}

	public String getSettleType() {
		return settleType;
	}

	public void setSettleType(String settleType) {
		this.settleType = settleType;
	}

	public String getSettleTypeName() {
		return settleTypeName;
	}

	public List<InvoiceType> getSettleTypes() {
		return settleTypes;
	}

	public List<InvoiceType> getRefundTypes() {
		return refundTypes;
	}

	public void setRefundType(String refundType) {
		this.refundType = refundType;
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * This is local selection state only. It is not transient, so it is kept when the order is
	 * serialized.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/** Whether an invoice is wanted: an invoice type has been chosen. */
	public boolean isInvoice() {
		// Null and "" both give false, and any non-empty value gives true. The text field
		// isInvoice, which getIsInvoice returns, is not consulted.
		return invoiceType != null && invoiceType.length() > 0;
	}

	/**
	 * True exactly when steelInfo is non-null. isSteelNeed() is a separate flag and is not read
	 * here.
	 */
	public boolean hasSteelInfo() {
		return steelInfo != null;
	}
}

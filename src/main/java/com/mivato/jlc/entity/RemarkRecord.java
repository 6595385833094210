package com.mivato.jlc.entity;

import java.io.Serializable;

/**
 * One remark of an after-sale or refund record.
 */
public class RemarkRecord implements Serializable {

	private static final long serialVersionUID = 1L;
}

package com.mivato.jlc.entity;

import java.io.Serializable;

/**
 * One line of an SMT order's comparison of its component list with the parts library.
 */
public class CompareResult implements Serializable {

	private static final long serialVersionUID = 1L;
}

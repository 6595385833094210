package com.mivato.jlc.entity;

import java.io.Serializable;

/**
 * One record of the customer's points (integral): points consumed or changed into money.
 */
public class IntegralRecord implements Serializable {

	private static final long serialVersionUID = 1L;
}

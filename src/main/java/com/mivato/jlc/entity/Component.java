package com.mivato.jlc.entity;

import java.io.Serializable;

/**
 * An electronic component of the SMT parts library.
 */
public class Component implements Serializable {

	private static final long serialVersionUID = 1L;
}

/*
 * Gives the generated R.styleable attribute arrays fixed names, grouped into two nested classes,
 * for custom views to read their attributes through; the private constructor prevents instances.
 */
package com.mivato.jlc.ui;

/**
 * 自定义控件读取的属性集合(见 res/values/attrs.xml)
 */
public final class ResourceIds {

	private ResourceIds() {
	}

	/** 通用属性集合 */
	public static final class PublicAttrs {
		public static final int[] attrs_public_define = R.styleable.attrs_public_define;
		public static final int[] attrs_combo_box = R.styleable.attrs_combo_box;
		public static final int[] attrs_drawable_text = R.styleable.attrs_drawable_text;
		public static final int[] attrs_image_check = R.styleable.attrs_image_check;
		public static final int[] MyRatingBar = R.styleable.MyRatingBar;
	}

	/** 标题栏等控件的属性集合 */
	public static final class Styleable {
		public static final int[] attrs_title_header = R.styleable.attrs_title_header;
		public static final int[] attrs_trigon_view = R.styleable.attrs_trigon_view;
	}
}

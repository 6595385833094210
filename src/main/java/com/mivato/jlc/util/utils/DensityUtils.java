/*
 * Converts dp to pixels using the display density.
 */
package com.mivato.jlc.util.utils;

import android.content.Context;

/**
 * 屏幕密度工具
 */
public class DensityUtils {

	/**
	 * dp 转为像素（四舍五入）
	 */
	public static int dpToPx(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Example: 6 dp at density 2.75 is 16.5 + 0.5, truncated to 17.
		return (int) (dp * density + 0.5f);
	}
}

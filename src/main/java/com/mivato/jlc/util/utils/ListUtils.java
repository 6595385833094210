/*
 * Null-tolerant size checks for collections, plus a map put that skips null or empty strings
 * through StringUtils.isNotEmpty; a value of only spaces is still put.
 */
package com.mivato.jlc.util.utils;

import java.util.Collection;
import java.util.Map;

/**
 * 集合工具
 */
public class ListUtils {

	/**
	 * 是否为空：null 或没有元素
	 */
	public static boolean isEmpty(Collection<?> list) {
		return list == null || list.isEmpty();
	}

	/**
	 * 是否非空
	 */
	public static boolean isNotEmpty(Collection<?> list) {
		return !isEmpty(list);
	}

	/**
	 * 是否不是正好一个元素（null、空或多于一个）
	 */
	public static boolean isNotSingle(Collection<?> list) {
		// True for null, 0 or 2 or more elements, so false proves exactly one.
		return list == null || list.size() != 1;
	}

	/**
	 * 值非空时才放入 Map，空值不放入
	 */
	public static void putIfNotEmpty(Map<String, String> map, String key, String value) {
		if (StringUtils.isNotEmpty(value)) {
			map.put(key, value);
		}
	}
}

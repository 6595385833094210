/*
 * Supplies province and city lists for area pickers from one shared instance. The fixed AREAS
 * table holds each province's cities. The constructor reads the province_array resource once and
 * keeps, in resource order, only provinces found in the table, so every kept province has cities.
 * getProvinces gives that order and getCityMap the cities, both as fresh copies, so callers never
 * change the shared data.
 */
package com.mivato.jlc.util.utils;

import android.content.Context;

import com.mivato.jlc.ui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 省市数据：省份按 R.array.province_array 的顺序，各省的城市取自下表
 */
public class AreaDataProvider {

	/** 省份 → 城市（省、市名称不带 "省"、"市"） */
	private static final Map<String, List<String>> AREAS = new LinkedHashMap<String, List<String>>();

	static {
		AREAS.put("北京", Arrays.asList("北京"));
		AREAS.put("上海", Arrays.asList("上海"));
		AREAS.put("天津", Arrays.asList("天津"));
		AREAS.put("广东", Arrays.asList("广州", "深圳", "珠海", "汕头", "佛山", "东莞", "中山", "惠州", "江门"));
		AREAS.put("江苏", Arrays.asList("南京", "苏州", "无锡", "常州", "南通", "扬州"));
		AREAS.put("浙江", Arrays.asList("杭州", "宁波", "温州", "嘉兴", "绍兴", "金华"));
		AREAS.put("福建", Arrays.asList("福州", "厦门", "泉州", "漳州"));
		AREAS.put("湖南", Arrays.asList("长沙", "株洲", "湘潭", "衡阳"));
		AREAS.put("湖北", Arrays.asList("武汉", "宜昌", "襄阳"));
		AREAS.put("四川", Arrays.asList("成都", "绵阳", "德阳"));
	}

	/**
	 * Built on the first getInstance call; only the Context passed then is ever read, and later
	 * ones are ignored.
	 */
	private static AreaDataProvider instance;

	private final List<String> provinces;

	/**
	 * 取唯一实例，首次调用时读入数据
	 */
	public static synchronized AreaDataProvider getInstance(Context context) {
		if (instance == null) {
			instance = new AreaDataProvider(context);
		}
		return instance;
	}

	private AreaDataProvider(Context context) {
		List<String> names = new ArrayList<String>();
		// 只收下表中有城市的省份；资源里没有省份时用下表的全部省份
		for (String entry : context.getResources().getStringArray(R.array.province_array)) {
			// 资源项为 "值,名称"，取逗号后的省名
			String name = entry.substring(entry.indexOf(',') + 1);
			// An entry without a comma gives indexOf -1, so the whole entry is taken as the name.
			// containsKey keeps getCityMap from meeting a province without cities, and contains
			// drops a name listed twice.
			if (AREAS.containsKey(name) && !names.contains(name)) {
				names.add(name);
			}
		}
		// Falls back to the table's insertion order, which the LinkedHashMap keeps.
		if (names.isEmpty()) {
			names.addAll(AREAS.keySet());
		}
		this.provinces = names;
	}

	/**
	 * 全部省份（新列表，调用方可随意修改）
	 */
	public List<String> getProvinces() {
		return new ArrayList<String>(provinces);
	}

	/**
	 * 省份 → 该省城市列表（新 Map 与新列表，调用方可随意修改）
	 */
	public Map<String, List<String>> getCityMap() {
		// A HashMap, so iterating it does not follow province order; take the order from
		// getProvinces.
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		for (String name : provinces) {
			map.put(name, new ArrayList<String>(AREAS.get(name)));
		}
		return map;
	}
}

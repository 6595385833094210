/*
 * Assembles the multipart form fields for placing PCB and stencil orders. Each set starts from the
 * user's login parameters, adds the whole order bean serialized by the shared Gson under one key,
 * and, when the order has a file, adds its bare name under "file_name".
 */
package com.mivato.jlc.logic;

import android.content.Context;

import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.util.utils.FileUtil;

import java.util.Map;

/**
 * 下单提交(带文件上传)的表单参数。订单以 JSON 放在一个字段里，同 RequestDispatcher 发送
 * 返单请求(2115 "pcb"、2215 "steel")时的形式；另有要上传的文件名，供服务器先检查。
 */
public final class OrderParamBuilder {

	private OrderParamBuilder() {
	}

	/**
	 * PCB 下单：用户的登录参数，加 "pcb"(订单的 JSON)和 "file_name"(PCB 文件名，没有文件时不放)
	 */
	public static Map<String, String> buildOrderParams(Context context, PcbOrder pcb) {
		Map<String, String> params = PreferenceUtil.getUserParams(context);
		// The whole bean is serialized, nested objects included, so every field set on the form
		// reaches the server in this one value.
		params.put("pcb", RequestDispatcher.GSON.toJson(pcb));
		putFileName(params, pcb.getPcbFile());
		return params;
	}

	/**
	 * 钢网下单：用户的登录参数，加 "steel"(订单的 JSON，其中 fileSame 表示用服务器上已有的同名文件)
	 * 和 "file_name"(钢网文件名，没有文件时不放)
	 */
	public static Map<String, String> buildSteelParams(Context context, SteelInfo steel) {
		Map<String, String> params = PreferenceUtil.getUserParams(context);
		params.put("steel", RequestDispatcher.GSON.toJson(steel));
		putFileName(params, steel.getSteelFile());
		return params;
	}

	private static void putFileName(Map<String, String> params, String path) {
		// When getFileName gives null for the path, "file_name" is left out entirely rather than
		// sent empty.
		String name = FileUtil.getFileName(path);
		if (name != null) {
			params.put("file_name", name);
		}
	}
}

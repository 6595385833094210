/*
 * Builds the form fields for a complaint submission by adding the complaint, as JSON, to the user
 * params read from preferences.
 */
package com.mivato.jlc.logic;

import android.content.Context;

import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.entity.ComplainDetail;
import com.mivato.jlc.logic.core.RequestDispatcher;

import java.util.Map;

/**
 * 售后投诉提交(可带附件上传)的表单参数
 */
public final class RequestParamBuilder {

	private RequestParamBuilder() {
	}

	/**
	 * 用户的登录参数，加 "complain"：投诉表单的 JSON，同 RequestDispatcher 发送投诉请求(5102)时的形式
	 */
	public static Map<String, String> buildComplainParams(Context context, ComplainDetail complain) {
		Map<String, String> params = PreferenceUtil.getUserParams(context);
		// Uses the dispatcher's shared Gson, so dates in the complaint follow the same yyyy-MM-dd
		// HH:mm:ss pattern as every other request.
		params.put("complain", RequestDispatcher.GSON.toJson(complain));
		return params;
	}
}

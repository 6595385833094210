/*
 * Drives the verification-code button with a CountDownTimer. Each tick disables the button, greys
 * it and shows the seconds left. The finish callback restores its text, colour and clickability
 * and clears the background. The context is kept only to read resources and convert dp.
 */
package com.mivato.jlc.util.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

import com.mivato.jlc.ui.R;

/**
 * 发送验证码按钮的倒计时：计时中按钮不可点并显示 "重发(秒数)"，结束后恢复为可点的 "获取验证码"
 */
public class SendCodeTimer extends CountDownTimer {

	private final Context context;
	private final Button button;

	/**
	 * @param context 所在界面
	 * @param millisInFuture 倒计时总毫秒数
	 * @param countDownInterval 每次刷新的间隔毫秒数
	 * @param button 发送验证码按钮
	 */
	public SendCodeTimer(Context context, long millisInFuture, long countDownInterval, Button button) {
		// CountDownTimer does nothing until start() is called on it.
		super(millisInFuture, countDownInterval);
		this.context = context;
		this.button = button;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		button.setClickable(false);
		// Integer division truncates, so 59 999 ms left shows 59.
		button.setText("重发(" + millisUntilFinished / 1000 + ")");
		button.setBackgroundResource(R.drawable.btn_corner_gray_send);
		button.setTextColor(context.getResources().getColor(R.color.gray_16));
	}

	@Override
	public void onFinish() {
		button.setClickable(true);
		button.setText(context.getResources().getString(R.string.label_get_verify_code));
		button.setTextColor(context.getResources().getColor(R.color.gray_13));
		// Removes the gray background that onTick set instead of putting another drawable in its
		// place.
		button.setBackgroundDrawable(null);
		// 去掉背景后内边距也没了，重设为左右 6dp、上下 3dp
		int sidePadding = DensityUtils.dpToPx(context, 6);
		int bottomPadding = DensityUtils.dpToPx(context, 3);
		button.setPadding(sidePadding, bottomPadding, sidePadding, bottomPadding);
	}
}

/*
 * Static helpers shared by the app's screens. A volatile flag records whether the app is running:
 * setup sets it and exitApp clears it. Two weak-keyed maps hold, per Activity, its loading dialog
 * and whether it has resumed, so finished screens are not kept reachable through them. All confirm
 * and dialog helpers funnel into one showDialog. It builds the dialog with
 * DialogHelper.AlertDialogBuilder and routes button taps and back-press cancels to a
 * ConfirmCallback. The remaining methods stand alone: city lookup by province, screen and view
 * measurements, touch colouring, clipboard, notifications, and passing a payment request to the
 * WeChat open SDK.
 */
package com.mivato.jlc.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import com.mivato.jlc.base.ActivityStack;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.ui.ExitActivity;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.DialogHelper;
import com.mivato.jlc.util.utils.AreaDataProvider;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 界面工具：等待框、确认框、应用运行状态、省市、屏幕与控件的小工具
 */
public class DialogUtils {

	/** 本省（省内快递的范围），名称不带 "省" */
	private static final String LOCAL_PROVINCE = "广东";

	/** 应用是否在运行中：setup() 置为 true，exitApp() 置为 false */
	private static volatile boolean active = false;

	/** 各画面的等待框（一个画面最多一个） */
	private static final Map<Activity, WeakReference<Dialog>> LOADINGS = new WeakHashMap<Activity, WeakReference<Dialog>>();

	/** 已经 resume 过的画面 */
	private static final Map<Activity, Boolean> RESUMED = new WeakHashMap<Activity, Boolean>();

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private DialogUtils() {
	}

	// ---------------------------------------------------------------- 应用运行状态

	/**
	 * 应用启动（启动画面创建时调用）：标记为运行中
	 */
	public static void setup(Activity activity) {
		active = true;
	}

	/**
	 * 应用是否在运行中（未启动或已退出时为 false）
	 */
	public static boolean isActive(Context context) {
		return active;
	}

	/**
	 * 画面 resume 时是否需要重新加载：画面第一次 resume 时为 true；
	 * 之后启动画面的 LOGO 层还在显示（启动流程没有走到登录页，例如从网络设置或版本画面返回）时也为 true
	 */
	public static boolean needsReload(Activity activity) {
		// put returns the previous value, so null means this is the first resume of this activity
		// instance.
		if (RESUMED.put(activity, Boolean.TRUE) == null) {
			return true;
		}
		// After the first resume, only screens whose layout contains R.id.ll_logo can return true;
		// for other screens findViewById gives null.
		View logo = activity.findViewById(R.id.ll_logo);
		return logo != null && logo.getVisibility() == View.VISIBLE;
	}

	/**
	 * 退出应用：标记为不在运行，关闭所有画面，再以新任务启动 ExitActivity 结束整个任务
	 */
	public static void exitApp(Activity activity) {
		active = false;
		// Every loading dialog that is still reachable is dismissed, so none outlives the screens
		// finished just after.
		for (WeakReference<Dialog> ref : LOADINGS.values()) {
			Dialog dialog = ref.get();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		LOADINGS.clear();
		ActivityStack.getInstance().finishAll();
		Intent intent = new Intent(activity, ExitActivity.class);
		// NEW_TASK together with CLEAR_TASK starts ExitActivity in a task from which all its other
		// activities have been removed.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}

	/**
	 * 询问是否退出，确定后退出应用
	 */
	public static void exit(final Activity activity) {
		// The texts are resolved here, so the CharSequence overload of showDialog is used. Only
		// confirming calls exitApp.
		showDialog(activity, android.R.drawable.ic_dialog_info, R.string.notice, activity.getText(R.string.confirm_exit),
				activity.getText(R.string.label_exit), activity.getText(R.string.cancel), true, null, new ConfirmCallback() {
			@Override
			public void onConfirm(Context context) {
				exitApp(activity);
			}
		});
	}

	// ---------------------------------------------------------------- 等待框

	/**
	 * 显示画面的等待框（模态，不可取消）；已在显示时不再重复显示
	 */
	public static void showLoading(Activity activity) {
		WeakReference<Dialog> ref = LOADINGS.get(activity);
		Dialog dialog = ref == null ? null : ref.get();
		// Nothing is shown for an activity that is finishing, or when this activity's dialog is
		// already on screen.
		if ((dialog != null && dialog.isShowing()) || activity.isFinishing()) {
			return;
		}
		ProgressDialog progress = new ProgressDialog(activity);
		progress.setMessage(activity.getString(R.string.operate_wait));
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		progress.show();
		// Stored through a WeakReference, so this map alone does not keep the dialog alive.
		LOADINGS.put(activity, new WeakReference<Dialog>(progress));
	}

	/**
	 * 关闭画面的等待框（没有显示时什么也不做）
	 */
	public static void hideLoading(Activity activity) {
		// remove is used rather than get, so the entry is dropped even when the dialog has already
		// been collected or dismissed.
		WeakReference<Dialog> ref = LOADINGS.remove(activity);
		Dialog dialog = ref == null ? null : ref.get();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 隐藏软键盘
	 */
	public static void hideKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus == null) {
			// With no focused view, the decor view's window token is used so the keyboard can
			// still be hidden for this window.
			focus = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	// ---------------------------------------------------------------- 确认框

	/**
	 * 确认框（可取消）
	 */
	public static AlertDialog showConfirm(Context context, int message, ConfirmCallback callback) {
		// Uses cancelable = true.
		return showConfirm(context, message, true, callback);
	}

	/**
	 * 确认框，提示语资源中的 %s 由 arg 填入（如文件名）
	 */
	public static AlertDialog showConfirm(Context context, int message, String arg, ConfirmCallback callback) {
		// getString formats the resource with arg. Example: a resource "Delete %s?" with arg
		// "a.txt" shows "Delete a.txt?".
		return showDialog(context, android.R.drawable.ic_dialog_info, R.string.notice, context.getString(message, arg),
				context.getText(R.string.confirm), context.getText(R.string.cancel), true, null, callback);
	}

	/**
	 * 确认框，cancelable 为 false 时只能按 "确定" 或 "取消" 关闭
	 */
	public static AlertDialog showConfirm(Context context, int message, boolean cancelable, ConfirmCallback callback) {
		// Uses the standard info icon, the notice title, and the confirm and cancel texts.
		return showDialog(context, android.R.drawable.ic_dialog_info, R.string.notice, message,
				R.string.confirm, R.string.cancel, cancelable, null, callback);
	}

	/**
	 * 提示框（全部为资源）
	 */
	public static AlertDialog showDialog(Context context, int icon, int title, int message, int positive, int negative,
			boolean cancelable, View view, ConfirmCallback callback) {
		// message, positive and negative must be valid resource ids here; only icon and title may
		// be 0.
		return showDialog(context, icon, title, context.getText(message), context.getText(positive),
				context.getText(negative), cancelable, view, callback);
	}

	/**
	 * 提示框（提示语为文字）
	 */
	public static AlertDialog showDialog(Context context, int icon, int title, CharSequence message, int positive, int negative,
			boolean cancelable, View view, ConfirmCallback callback) {
		return showDialog(context, icon, title, message, context.getText(positive),
				context.getText(negative), cancelable, view, callback);
	}

	/**
	 * 建立并显示提示框。positive 按钮回调 onConfirm，negative 按钮或返回键取消时回调 onCancel；
	 * positive 为空时用 "确定"，negative 为空时不显示该按钮；view 不为 null 时作为内容控件
	 */
	public static AlertDialog showDialog(final Context context, int icon, int title, CharSequence message,
			CharSequence positive, CharSequence negative, boolean cancelable, View view, final ConfirmCallback callback) {
		DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(context);
		// 0 means no icon; a title of 0 likewise means no title.
		if (icon != 0) {
			builder.setIcon(icon);
		}
		if (title != 0) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		if (view != null) {
			builder.setView(view);
		}
		builder.setCancelable(cancelable);
		// The positive button is always added; empty or null text falls back to the confirm
		// string.
		builder.setPositiveButton(isEmpty(positive) ? context.getText(R.string.confirm) : positive,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) {
					callback.onConfirm(context);
				}
			}
		});
		if (!isEmpty(negative)) {
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (callback != null) {
						callback.onCancel(context);
					}
				}
			});
		}
		// A back press, or an outside touch when cancelable, reaches onCancel here. The negative
		// button also calls onCancel, so the callback cannot tell these two paths apart.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (callback != null) {
					callback.onCancel(context);
				}
			}
		});
		// AlertDialogBuilder.show() 建立并显示
		return builder.show();
	}

	private static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	// ---------------------------------------------------------------- 省市

	/**
	 * 是否本省（省内快递范围）："广东"、"广东省" 均算
	 */
	public static boolean isLocalProvince(String province) {
		// Example: "广东省" and " 广东 " both trim to the constant and match; null stays null and never
		// matches.
		return LOCAL_PROVINCE.equals(trimProvince(province));
	}

	/**
	 * 按省份填入城市下拉框并选中第一个城市；省份为空或没有城市数据时清空下拉框
	 */
	public static void loadCities(String province, ComboBox cityBox) {
		List<InvoiceType> items = new ArrayList<InvoiceType>();
		String name = trimProvince(province);
		if (name != null) {
			// The city map is keyed by the trimmed province name, and a name missing from the map
			// yields an empty list.
			List<String> cities = AreaDataProvider.getInstance(cityBox.getContext()).getCityMap().get(name);
			if (cities != null) {
				for (String city : cities) {
					items.add(new InvoiceType(city, city));
				}
			}
		}
		cityBox.setItems(items);
		cityBox.setSelect(0);
	}

	/**
	 * 去掉省名末尾的 "省"、"市"，null 时返回 null
	 */
	private static String trimProvince(String province) {
		if (province == null) {
			return null;
		}
		String name = province.trim();
		// The length > 1 check keeps a one-character name from becoming empty. Example: "广东省"
		// becomes "广东", and a name ending in "市" loses that character as well.
		if (name.length() > 1 && (name.endsWith("省") || name.endsWith("市"))) {
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

	// ---------------------------------------------------------------- 屏幕与控件

	/**
	 * 屏幕宽、高（像素）
	 */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/**
	 * 画面 setContentView 设入的根控件
	 */
	public static View getContentView(Activity activity) {
		// The first child of the content frame is the view set through setContentView; before that
		// call, getChildAt(0) returns null.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * 画面窗口的最顶层控件（弹出窗的定位用）
	 */
	public static View getRootView(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/**
	 * 在 parent 之下按 id 找控件
	 */
	public static View findView(ViewParent parent, int id) {
		// parent must actually be a View, or the cast throws.
		return ((View) parent).findViewById(id);
	}

	/**
	 * 控件所在窗口可见区域的顶端（状态栏的高度）
	 */
	public static int getTopOffset(View view) {
		Rect rect = new Rect();
		view.getWindowVisibleDisplayFrame(rect);
		// rect.top of the visible display frame, which equals the status bar height while the
		// status bar is shown.
		return rect.top;
	}

	/**
	 * 按列表项的位置设置背景：只有一项时四角圆，第一项上圆角，最后一项下圆角，其余为直角
	 */
	public static void setItemBackground(View item, int position, int count) {
		// count == 1 is checked first, so a single item gets the fully rounded background rather
		// than the top one.
		if (count == 1) {
			item.setBackgroundResource(R.drawable.list_color_round);
		} else if (position == 0) {
			item.setBackgroundResource(R.drawable.list_color_top);
		} else if (position == count - 1) {
			item.setBackgroundResource(R.drawable.list_color_bottom);
		} else {
			item.setBackgroundResource(R.drawable.list_color_middle);
		}
	}

	/**
	 * 触摸效果：手指按下时 view 的背景为按下色，其它动作恢复为常态色。
	 * pressedColor、normalColor 为颜色资源，0 时分别用 R.color.blue_1、R.color.white；
	 * pressed 为 true 时同时设置 view 的按下状态
	 */
	@SuppressWarnings("deprecation")
	public static void handleTouch(MotionEvent event, View view, int pressedColor, int normalColor, boolean pressed) {
		if (view == null) {
			return;
		}
		boolean down = event.getAction() == MotionEvent.ACTION_DOWN;
		// Every action other than ACTION_DOWN, including MOVE, restores the normal colour.
		// Example: on DOWN with pressedColor 0, R.color.blue_1 is used.
		int color = down ? (pressedColor != 0 ? pressedColor : R.color.blue_1)
				: (normalColor != 0 ? normalColor : R.color.white);
		// The chosen value is a colour resource id, resolved to a colour through getColor.
		view.setBackgroundColor(view.getResources().getColor(color));
		if (pressed) {
			view.setPressed(down);
		}
	}

	/**
	 * 复制文字到剪贴板
	 */
	public static void copyToClipboard(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) {
			cm.setPrimaryClip(ClipData.newPlainText(null, text));
		}
	}

	/**
	 * 清除状态栏上本应用的通知
	 */
	public static void cancelNotification(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			// cancelAll removes every notification this app has posted, not just one.
			nm.cancelAll();
		}
	}

	// ---------------------------------------------------------------- 微信支付

	/**
	 * 把服务端给的支付请求交给微信（应用号取自请求本身）
	 */
	public static void sendWxPayRequest(Context context, PayReq request) {
		// The app id comes from the request, so each call creates and registers an API object for
		// that id before sending.
		IWXAPI api = WXAPIFactory.createWXAPI(context, request.appId);
		api.registerApp(request.appId);
		api.sendReq(request);
	}
}

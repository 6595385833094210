/*
 * A horizontal row of radio buttons that lets the hosting screen filter a list by type. Each
 * choice writes its type value into the host's conditions map under KEY, or removes that key for
 * the first choice, and then calls the host's refresh method. Both the map and the method are
 * reached by reflection on the view's context. The resetting flag lets reset move the selection
 * back to the first button without triggering a refresh.
 */
package com.mivato.jlc.ui.module;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mivato.jlc.ui.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 补款清单类型过滤：全部、样板（1）、批量（0）、钢网（2）
 */
public class TypeFilterDebt extends LinearLayout {

	/** 写入宿主过滤条件的键，与 TypeFilter 相同 */
	private static final String KEY = "filterType";
	/** 选项文字 */
	private static final int[] LABELS = {R.string.label_all, R.string.label_order_examp,
			R.string.label_order_batch, R.string.label_order_steel};
	/** 选项对应的类型值，“全部”不限类型 */
	private static final String[] VALUES = {null, "1", "0", "2"};

	private final RadioGroup typeGroup;
	/**
	 * Ids generated in the constructor, parallel by index to LABELS and VALUES; putType maps a
	 * checked id back to its value through this array.
	 */
	private final int[] buttonIds = new int[LABELS.length];
	/** 为 true 时选中变化不写条件、不刷新（用于重置） */
	private boolean resetting;

	/**
	 * 宿主界面须声明名为 conditions 的 Map 字段（选中类型写入其中）和无参的 refresh 方法（选中后调用）。
	 */
	public TypeFilterDebt(Context context, AttributeSet attrs) {
		super(context, attrs);
		typeGroup = new RadioGroup(context);
		typeGroup.setOrientation(RadioGroup.HORIZONTAL);
		for (int i = 0; i < LABELS.length; i++) {
			RadioButton button = new RadioButton(context);
			buttonIds[i] = View.generateViewId();
			button.setId(buttonIds[i]);
			button.setText(LABELS[i]);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// A width of 0 with weight 1 gives the four buttons equal shares of the row.
			typeGroup.addView(button, new RadioGroup.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		super.addView(typeGroup, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The first button is checked before the listener is attached, so the initial state writes
		// no condition and triggers no refresh.
		typeGroup.check(buttonIds[0]);
		typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (resetting) {
					return;
				}
				putType(checkedId);
				try {
					// 宿主自己声明的 refresh 方法，按新条件重新查询
					Method refresh = group.getContext().getClass().getDeclaredMethod("refresh");
					refresh.setAccessible(true);
					refresh.invoke(group.getContext());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 重置为“全部”，并从过滤条件中去掉类型（不触发刷新）
	 */
	public void reset() {
		resetting = true;
		typeGroup.check(buttonIds[0]);
		resetting = false;
		// putType is called after the flag is cleared and outside the listener, so the key is
		// removed from conditions but no refresh runs.
		putType(buttonIds[0]);
	}

	/**
	 * 把选中的类型写入宿主的过滤条件；“全部”时去掉该键
	 */
	@SuppressWarnings("unchecked")
	private void putType(int checkedId) {
		Map<String, String> conditions = hostConditions();
		if (conditions == null) {
			return;
		}
		// The first button's value is null, and so is an id that matches no button; either way the
		// key is removed below.
		String type = null;
		for (int i = 0; i < buttonIds.length; i++) {
			if (buttonIds[i] == checkedId) {
				type = VALUES[i];
			}
		}
		if (type == null) {
			conditions.remove(KEY);
		} else {
			conditions.put(KEY, type);
		}
	}

	/**
	 * 宿主的 conditions 字段；为空时放入新建的 Map
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private Map<String, String> hostConditions() {
		Object host = getContext();
		try {
			// The field is looked up the same own-class way as refresh. Any failure, such as no
			// such field or a value that is not a Map, is printed and yields null, and putType
			// then does nothing.
			Field field = host.getClass().getDeclaredField("conditions");
			field.setAccessible(true);
			Map conditions = (Map) field.get(host);
			if (conditions == null) {
				conditions = new HashMap();
				field.set(host, conditions);
			}
			return conditions;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

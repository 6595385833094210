/*
 * Builds a flat menu from a string-array resource for a ListView, without the paged base adapter.
 * The constructor hooks the ListView's own item click, so the ListView passed in must be the one
 * this adapter is set on. Call loadItems before anything shows, then refreshBadges to fill in the
 * counts. The counts are stored in the MenuItem2 objects and read back by getView. Callers compare
 * getIconId() to tell which entry was tapped.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.logic.AppBootstrap;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.util.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * “更多”界面的一组菜单：菜单项来自数组资源，每项为“显示文字,图标资源名”；
 * 点击菜单项通过 ItemClickListener 告知界面（按 MenuItem2.getIconId() 区分）。
 * 消息通知一项带提示标记，显示本机保存的消息数，由 refreshBadges 刷新
 */
public class MenuAdapter extends BaseAdapter {

	/**
	 * 一个菜单项
	 */
	public static class MenuItem2 {

		private final String text;
		private final int iconId;
		/**
		 * Written only by refreshBadges, through direct field access from the outer class. It
		 * starts at 0, so badges stay hidden until the first refresh.
		 */
		private int badgeCount;

		public MenuItem2(String text, int iconId) {
			this.text = text;
			this.iconId = iconId;
		}

		public String getText() {
			return text;
		}

		/**
		 * 图标的 R.drawable id，也用来区分菜单项
		 */
		public int getIconId() {
			return iconId;
		}

		/**
		 * 提示标记上的数，0 时不显示标记
		 */
		public int getBadgeCount() {
			return badgeCount;
		}
	}

	private final Context context;
	/**
	 * String-array resource read by loadItems; each entry has the form text,iconName.
	 */
	private final int arrayRes;
	private final List<MenuItem2> items = new ArrayList<MenuItem2>();
	/**
	 * Read when the click happens, so it can be set after construction.
	 */
	private ItemClickListener<MenuItem2> itemClickListener;

	public MenuAdapter(Context context, int arrayRes, ListView listView) {
		this.context = context;
		this.arrayRes = arrayRes;
		// Registered on the ListView itself and not on the row views, so the whole row is the
		// click target and rows need no wiring on each bind.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(view, getItem(position));
				}
			}
		});
	}

	public void setOnItemClickListener(ItemClickListener<MenuItem2> itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * 从数组资源读入菜单项；图标名按名字取 R.drawable 的 id，取不到的项跳过
	 */
	public void loadItems() {
		// Clearing first makes a repeated call replace the menu instead of adding duplicates.
		// Badge counts go back to 0 because new MenuItem2 objects are built.
		items.clear();
		for (String config : context.getResources().getStringArray(arrayRes)) {
			// An entry such as "Notices,more_notice" splits into display text and a drawable field
			// name; anything after a second comma is ignored.
			String[] parts = config.split(",");
			try {
				// Looks up the static field with that name on R.drawable by reflection. A missing
				// name throws NoSuchFieldException, and an entry without a comma throws
				// ArrayIndexOutOfBoundsException. Both are caught below, so only that one entry is
				// dropped.
				int iconId = R.drawable.class.getDeclaredField(parts[1]).getInt(R.drawable.class);
				items.add(new MenuItem2(parts[0], iconId));
			} catch (Exception e) {
				LogUtil.error("MenuAdapter", "菜单项赋值时报错：" + config, e);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * 重新计算各菜单项的提示标记；另给的文本框显示这组菜单的合计数，为 0 时隐藏
	 */
	public void refreshBadges(TextView... badgeViews) {
		// Example: with three items where only more_notice has 4 saved notices, the items get 4, 0
		// and 0, and every extra badge view shows 4.
		int total = 0;
		for (MenuItem2 item : items) {
			item.badgeCount = countBadge(item.getIconId());
			total += item.badgeCount;
		}
		// Rows read badgeCount in getView, so the list must redraw after the counts change.
		notifyDataSetChanged();
		// With no badge views passed, the varargs array is empty and only the rows change.
		for (TextView badgeView : badgeViews) {
			showBadge(badgeView, total);
		}
	}

	/**
	 * 菜单项提示标记上的数：消息通知为本机保存的消息数，其余为 0
	 */
	private int countBadge(int iconId) {
		// Only the notice entry is counted. Comparing drawable ids works because loadItems
		// resolved the same R.drawable constant.
		if (iconId == R.drawable.more_notice) {
			return AppBootstrap.countNotices(context);
		}
		return 0;
	}

	private static void showBadge(TextView badgeView, int count) {
		// A count of zero or below hides the view. GONE rather than INVISIBLE means the hidden
		// badge takes no space.
		if (count > 0) {
			badgeView.setText(String.valueOf(count));
			badgeView.setVisibility(View.VISIBLE);
		} else {
			badgeView.setVisibility(View.GONE);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MenuItem2 getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses convertView when the ListView offers one. Every field is bound again below, badge
		// visibility included, so nothing from an earlier row carries over.
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false);
		MenuItem2 item = getItem(position);
		((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(item.getIconId());
		((TextView) view.findViewById(R.id.tv_text)).setText(item.getText());
		showBadge((TextView) view.findViewById(R.id.tv_badge), item.getBadgeCount());
		return view;
	}
}

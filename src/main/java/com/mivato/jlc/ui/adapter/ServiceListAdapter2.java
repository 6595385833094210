/*
 * Lists third-party services. The shared name, price, provider and location fields are filled by
 * ServiceListAdapter.bindService, and this adapter adds a content line.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.ServiceOrder;
import com.mivato.jlc.ui.R;

/**
 * 第三方服务列表（Layout设计、MCU开发）：每行显示服务名称、价格、内容、服务方与所在地；
 * 点击内容（ll_item_content）、联系方式按钮（btn_contact_info）和购买按钮（btn_buy_service）
 * 都通过 ItemClickListener 告知界面
 */
public class ServiceListAdapter2 extends PagedListAdapter<ServiceOrder> {

	public ServiceListAdapter2(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_service_list2;
	}

	@Override
	protected void bindView(View view, ServiceOrder item, int position) {
		ServiceListAdapter.bindService(context, view, item);
		((TextView) view.findViewById(R.id.tv_content)).setText(item.getContent());

		// Only these three views are handed to reportClicks, and the row view itself is not. The
		// screen therefore tells content, contact-info and buy taps apart by the view it receives.
		reportClicks(item, view.findViewById(R.id.ll_item_content), view.findViewById(R.id.btn_contact_info),
				view.findViewById(R.id.btn_buy_service));
	}
}

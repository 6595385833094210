/*
 * Lists third-party services of the type given by the serviceType extra, one page at a time, with
 * optional city and keyword filters. loadServices sends command 8003 with the filters and the
 * adapter's page. render then replaces or appends the loaded page, depending on loadingMore.
 * Tapping a row opens ServiceBbsActivity, requests contact info with command 8004, or starts
 * buying the service; the 8004 reply opens the same kind of popup as in ServiceBbsActivity.
 * selectedServiceId carries the service chosen for contact info through the pay flow and back into
 * onActivityResult.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ServiceOrder;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.adapter.ServiceListAdapter2;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.AddressChooseWindow;
import com.mivato.jlc.ui.module.ClearableEditText;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 第三方代理的服务列表
 */
public class ServiceListActivity extends BaseActivity implements OnClickListener {
	/**
	 * Values of the serviceType extra; ServiceBbsActivity compares against them too, and
	 * loadServices sends the chosen one to the server.
	 */
	public static final String SERVICETYPE_MCU_DEVELOPMENT = "MCU_development";
	public static final String SERVICETYPE_LAYOUT_DESIGN = "Layout_design";
	/**
	 * Request codes for startActivityForResult, shared with ServiceBbsActivity so both screens
	 * route results the same way.
	 */
	public static final int REQUEST_BUY_SERVICE = 1000;
	public static final int REQUEST_BUY_LINKINFO = 1001;
	
	/**
	 * Created together with cityPopup on the first showCityChooser call and reused afterwards.
	 */
	private AddressChooseWindow addressChooseWindow;
	private ServiceListAdapter2 adapter;
	private ListView listView;
	private TextView cityText;
	// 城市选择
	private PopupWindow cityPopup;
	/**
	 * Created anew for each contact-info reply and closed by back() or after a payment.
	 */
	private PopupWindow linkInfoPopup;
	private TextView chooseCityText;
	private Button searchButton;
	// 搜索栏
	private RelativeLayout searchLayout;
	private ClearableEditText keywordInput;

	/**
	 * Set only when a city is confirmed in the chooser; a city equal to the label_all string means
	 * no city filter is sent.
	 */
	private String province;
	private String city;
	/**
	 * True while a load-more request is pending, so render appends instead of clearing; init sets
	 * it back to false.
	 */
	private boolean loadingMore;
	/**
	 * Stored by requestLinkInfo so the pay button and onActivityResult act on the same service
	 * after the popup is gone.
	 */
	private String selectedServiceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_list);
		bindViews();
		// The adapter must exist before setListeners attaches its callbacks.
		adapter = new ServiceListAdapter2(this, listView);
		listView.setAdapter(adapter);
		setListeners();
		init();
	}

	private void bindViews() {
		listView = (ListView) super.findViewById(R.id.lv_services);
		searchLayout = (RelativeLayout) super.findViewById(R.id.rl_search);
		cityText = (TextView) super.findViewById(R.id.tv_city);
		chooseCityText = (TextView) super.findViewById(R.id.tv_choose_city);
		keywordInput = (ClearableEditText) super.findViewById(R.id.cet_keyword);
		searchButton = (Button) super.findViewById(R.id.btn_search);
	}

	private void setListeners() {
		chooseCityText.setOnClickListener(this);
		searchButton.setOnClickListener(this);

		// Load-more keeps the current page contents and only flags the request as an append.
		adapter.setOnLoadMoreListener(new LoadMoreListener<ServiceOrder>() {

			@Override
			public void onLoadMore(Button loadMoreButton, Page<ServiceOrder> currentPage) {
				loadingMore = true;
				loadServices();
			}
		});

		adapter.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onItemClick(View v, Object item) {
				handleButtonClick(v, (ServiceOrder) item);
			}

			// Dispatches on the id of the tapped view within a row.
			public void handleButtonClick(View v, ServiceOrder order) {
				switch (v.getId()) {
				case R.id.ll_item_content:
					Intent intent = new Intent(ServiceListActivity.this, ServiceBbsActivity.class);
					intent.putExtra("service", order);
					// The type extra is passed on so the forum screen can set the same title.
					intent.putExtra("serviceType", getIntent().getStringExtra("serviceType"));
					startActivity(intent);
					break;
				case R.id.btn_contact_info:
					requestLinkInfo(order.getId());
					break;
				case R.id.btn_buy_service:
					intent = new Intent(ServiceListActivity.this, BuyServiceActivity.class);
					intent.putExtra("serviceId", order.getId());
					intent.putExtra("buyType", "project");
					startActivityForResult(intent, ServiceListActivity.REQUEST_BUY_SERVICE);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * 查询服务方联系信息
	 * 
	 * @param serviceId
	 */
	private void requestLinkInfo(String serviceId) {
		// The id is stored before dispatching because btn_pay and onActivityResult read it later.
		this.selectedServiceId = serviceId;
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(8004, 1002);
		request.put("serviceId", serviceId);
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void init() {
		loadingMore = false;
		DialogUtils.showLoading(this);

		loadServices();
	}

	/**
	 * 加载服务列表
	 */
	private void loadServices() {
		// Navigation stays disabled until render runs. For example, city "A", keyword "B" and type
		// MCU_development send city, keyword, serviceType and page; a city equal to label_all, or
		// an empty keyword, is left out.
		TitleHeader.setNavigationEnabled(this, null, false);
		ServerRequest request = new ServerRequest(8003, 1002);

		if (StringUtils.isNotEmpty(city) && !city.equals(getResources().getString(R.string.label_all))) {
			request.put("city", city);
		}

		if (StringUtils.isNotEmpty(keywordInput.getText().toString())) {
			request.put("keyword", keywordInput.getText().toString());
		}

		// The title is set on every load rather than once in onCreate.
		String serviceType = getIntent().getStringExtra("serviceType");
		if (StringUtils.isNotEmpty(serviceType)) {
			if (SERVICETYPE_MCU_DEVELOPMENT.equals(serviceType)) {
				TitleHeader.setTitleResource(this, R.string.title_mcu_development);
			} else if (SERVICETYPE_LAYOUT_DESIGN.equals(serviceType)) {
				TitleHeader.setTitleResource(this, R.string.title_layout_design);
			}
			request.put("serviceType", serviceType);
		}

		// The adapter's current Page object is sent with every request.
		request.put("page", adapter.getPage());
		RequestDispatcher.dispatch(this, request);
	}

	/**
	 * 显示/隐藏搜索框
	 */
	@Override
	public void filter() {
		if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void render(Object[] result) {
		String validResult = (String) result[1];
		int cmd = (Integer) result[0];
		if (validResult.equals("session_valid")) {
			if (cmd == 8003) {
				// Clearing only on a fresh load makes load-more append, so a second page adds to
				// the first instead of replacing it.
				if (!loadingMore) {
					adapter.getPage().clear();
				}

				adapter.getPage().applyLoaded();
				adapter.notifyDataSetChanged();
			} else if (8004 == cmd) {
				String errorInfo = (String) result[3];
				if (StringUtils.isNotEmpty(errorInfo)) {
					Toast.makeText(this, errorInfo, Toast.LENGTH_LONG).show();
				} else {
					showFacilitatorInfo(result);
				}
			}
		} else {
			if (cmd == 8003) {
				adapter.onLoadFailed();
			}

			if (validResult.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}

		}

		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}
	
	/**
	 * 显示服务方信息
	 * 
	 * @param result
	 */
	private void showFacilitatorInfo(Object[] result) {
		// Same layout and rules as in ServiceBbsActivity: a result[2] above 0 shows the pay
		// section, otherwise the ServiceOrder in result[5] fills the details.
		LayoutInflater inflater = getLayoutInflater();
		View parent = inflater.inflate(R.layout.facilitator_info_window, null);

		View needPayTableLayout = parent.findViewById(R.id.ll_need_pay_for_look);
		View detailTableLayout = parent.findViewById(R.id.tl_detail_link_info);
		// Drawable alpha runs from 0 to 255, so 100 keeps the list partly visible behind the
		// popup.
		parent.getBackground().setAlpha(100);

		// 需要支付费用
		int needPay = (Integer) result[2];
		String msg = (String) result[4];
		if (needPay > 0) {
			detailTableLayout.setVisibility(View.GONE);
			needPayTableLayout.setVisibility(View.VISIBLE);

			TextView needPayTextView = (TextView) needPayTableLayout.findViewById(R.id.tv_need_pay_money);
			TextView needPayTipTextView = (TextView) needPayTableLayout.findViewById(R.id.tv_need_pay_tip);
			Button needPayBtn = (Button) needPayTableLayout.findViewById(R.id.btn_pay);

			needPayTextView.setText(String.valueOf(needPay));
			needPayTipTextView.setText(Html.fromHtml(msg));
			needPayBtn.setOnClickListener(this);
		} else {
			ServiceOrder order = (ServiceOrder) result[5];

			detailTableLayout.setVisibility(View.VISIBLE);
			needPayTableLayout.setVisibility(View.GONE);

			TextView declareInfo = (TextView) detailTableLayout.findViewById(R.id.tv_declare_info);
			TextView facilitatorNameTextView = (TextView) detailTableLayout.findViewById(R.id.tv_facilitator_name);
			TextView facilitatorQQTextView = (TextView) detailTableLayout.findViewById(R.id.tv_facilitator_qq);
			TextView facilitatorTelTextView = (TextView) detailTableLayout.findViewById(R.id.tv_facilitator_phone);
			TextView serviceNameTextView = (TextView) detailTableLayout.findViewById(R.id.tv_service_name);
			TextView serviceContentTextView = (TextView) detailTableLayout.findViewById(R.id.tv_service_content);


			facilitatorQQTextView.setOnClickListener(this);
			declareInfo.setText(Html.fromHtml(msg));
			facilitatorNameTextView.setText(order.getFacilitatorName());
			facilitatorQQTextView.setText(order.getFacilitatorQq());
			facilitatorTelTextView.setText(order.getFacilitatorPhone());
			serviceNameTextView.setText(order.getServiceName());
			serviceContentTextView.setText(order.getServiceContent());
		}

		linkInfoPopup = new PopupWindow(parent, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// chooseCityText only supplies the window the popup opens in.
		linkInfoPopup.showAtLocation(chooseCityText, Gravity.CENTER, 0, 20);

		parent.findViewById(R.id.iv_close_link).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (linkInfoPopup.isShowing()) {
					linkInfoPopup.dismiss();
				}
			}
		});
	}

	@Override
	public void refresh() {
		adapter.getPage().reset();
		init();
	}

	@Override
	public boolean back() {
		if (cityPopup != null && cityPopup.isShowing()) {
			cityPopup.dismiss();
			return true;
		} else if (linkInfoPopup != null && linkInfoPopup.isShowing()) {
			linkInfoPopup.dismiss();
			return true;
		} else {
			return super.back();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_facilitator_qq:
			// The tapped view's text, set from getFacilitatorQq, becomes the uin parameter of the
			// chat URI, and a chooser lets the user pick the app that opens it.
			String qqNumber = ((TextView) v).getText().toString();
			String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qqNumber + "&version=1";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (intent != null) {
				startActivity(Intent.createChooser(intent, "请选择"));
			}
			break;
		case R.id.btn_search:
			onSearch();
			break;
		case R.id.tv_choose_city:
			showCityChooser();
			break;
		case R.id.btn_pay:
			intent = new Intent(this, DefrayActivity.class);
			// Uses the id stored by requestLinkInfo, since the popup's pay button is not tied to a
			// list row.
			intent.putExtra("orderId", selectedServiceId);
			intent.putExtra("orderType", "3");
			startActivityForResult(intent, REQUEST_BUY_LINKINFO);
			break;
		default:
			break;
		}
	}

	/**
	 * 搜索
	 */
	private void onSearch() {
		// Restarts from a fresh page with the current city and keyword, then drops focus and hides
		// the keyboard.
		adapter.getPage().reset();
		init();
		keywordInput.clearFocus();
		DialogUtils.hideKeyboard(this);
	}

	/**
	 * 显示城市选择器（过滤服务列表时）.
	 */
	private void showCityChooser() {
		// The popup and its listener are built only once; later calls just reselect an address and
		// show it.
		if (cityPopup == null) {
			LayoutInflater cInflater = LayoutInflater.from(this);
			View viewPopView = cInflater.inflate(R.layout.address_choose_view, null);

			viewPopView.getBackground().setAlpha(100);
			addressChooseWindow = (AddressChooseWindow) viewPopView.findViewById(R.id.address_choose_window);
			// create a popupwindow
			cityPopup = new PopupWindow(viewPopView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addressChooseWindow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.tv_close:
						if (cityPopup.isShowing()) {
							cityPopup.dismiss();
						}
						break;
					// Confirming stores both province and city and reruns the search, so the new
					// filter takes effect at once.
					case R.id.tv_confirm_choose:
						province = addressChooseWindow.getProvince();
						city = addressChooseWindow.getCity();
						cityPopup.dismiss();
						cityText.setText(city);
						onSearch();
						break;
					default:
						break;
					}
				}
			});
		}
		
		// Preselects the last confirmed address, or the label_all entry for both fields when none
		// has been chosen yet.
		if (StringUtils.isNotEmpty(province) && StringUtils.isNotEmpty(city)) {
			addressChooseWindow.selectAddress(province, city);
		} else {
			addressChooseWindow.selectAddress(getResources().getString(R.string.label_all), getResources().getString(R.string.label_all));
		}
		cityPopup.showAtLocation(chooseCityText, Gravity.BOTTOM, 0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1002) {
			if (requestCode == REQUEST_BUY_LINKINFO) {
				// 关闭窗口
				if (linkInfoPopup != null && linkInfoPopup.isShowing()) {
					linkInfoPopup.dismiss();
				}
				
				// 更新数据
				requestLinkInfo(selectedServiceId);
			} else if (requestCode == REQUEST_BUY_SERVICE) {
				startActivity(new Intent(this, ThirdServiceRecordActivity.class));
				finish();
			}
		}
	}
}

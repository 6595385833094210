/*
 * Edits the contact, receiver and courier details of one order. init asks the server for the order
 * as function 2105, using the orderType and customerOrderId extras. render fills the form and
 * picks the courier list, and saveAddress validates the form and, after the user confirms, sends
 * the new details as function 2113. Both replies come back through render, which tells them apart
 * by data[0]. The province listener swaps between the local and non-local courier lists and makes
 * the user choose the courier again when the current company no longer fits.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.entity.ContactInfo2;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.entity.ReceiverInfo;
import com.mivato.jlc.model.ExpressInfo;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.CacheQuery;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.List;

public class PcbAddressEditActivity extends BaseActivity
{
    /**
     * Result code set on a successful save; the address list checks for it in onActivityResult
     * before it refreshes.
     */
    public static final int RESULT_CODE_EDIT=1001;
	private EditText orderLinkName;
    private EditText orderLinkPhone;
    private EditText receiverName;
    private EditText linkPhone;
    private EditText addressDetails;
	private ComboBox provinceBox;
    private ComboBox cityBox;
    private ComboBox expressBox;
    private Button confirmButton;
    private Button cancelButton;
    /**
     * Order returned by the 2105 query. The province listener checks its stored province and
     * whether it is modifiable, so it holds the values as loaded, not the user's edits.
     */
    private PcbOrder order;
    /**
     * Courier options for local provinces and for all other provinces. Both are read in render
     * from CacheQuery with the suffix in or out, and one is swapped into expressBox when the
     * province's local status changes.
     */
    private List<InvoiceType> inExpressList;
    private List<InvoiceType> outExpressList;
    /**
     * Province shown before the latest selection. The listener compares the new choice with it to
     * detect a change of local status, then overwrites it.
     */
    private String lastProvince;
    
    /**{@inheritDoc}*/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.pcb_address_edit);

        orderLinkName=(EditText)findViewById(R.id.txt_order_link_name);
        orderLinkPhone=(EditText)findViewById(R.id.txt_order_link_phone);
        receiverName=(EditText)findViewById(R.id.txt_receiver_name);
        linkPhone=(EditText)findViewById(R.id.txt_link_phone);
        addressDetails=(EditText)findViewById(R.id.txt_address_details);
        
        provinceBox=(ComboBox)findViewById(R.id.cb_address_province);
        cityBox=(ComboBox)findViewById(R.id.cb_address_city);
        expressBox=(ComboBox)findViewById(R.id.cb_express);
        // The courier box starts locked. Only the province listener unlocks it, when the chosen
        // company is not offered for the new province.
        expressBox.setEnabled(false);
        
        confirmButton=(Button)findViewById(R.id.btn_confirm);
        cancelButton=(Button)findViewById(R.id.btn_cancel);
        
        // 刷新城市列表
        provinceBox.setOnItemSelectedListener(new ComboBox.OnItemSelectedListener()
        {
        	@Override
            public void onItemSelected(ComboBox combobox,InvoiceType value)
            {
        		// Only a real change of province on a modifiable order can alter the courier list;
        		// picking the same province again skips straight to the restore check and the city
        		// reload.
        		if(!value.getName().equals(lastProvince)&&order.isModifiable())
        		{
	        		// Lists are swapped only when the province crosses between local and
	        		// non-local. For example, moving from one local province to another keeps the
	        		// current list and its selection.
	        		if(order.isModifiable()&&DialogUtils.isLocalProvince(lastProvince)!=DialogUtils.isLocalProvince(value.getName()))
	        		{
	        			if(DialogUtils.isLocalProvince(value.getName()))
	        			{
	        				expressBox.setItems(inExpressList);
	        			}
	        			else
	        			{
	        				expressBox.setItems(outExpressList);
	        			}
	        			
	        			// If the selected company is missing from the new list and the province
	        			// differs from the order's stored one, the user must pick again: the box
	        			// is unlocked, cleared with index -1, and a long toast explains why.
	        			List<InvoiceType> items=expressBox.getItems();
	        			String value2=expressBox.getValue();
						if(needChangeExpress(items,value2)&&!order.getReceiverInfo().getProvince().equals(value.getName()))
						{
							expressBox.setEnabled(true);
							expressBox.setSelect(-1);
		    				Toast.makeText(PcbAddressEditActivity.this,getString(R.string.note_modify_express),Toast.LENGTH_LONG).show();
						}
					}
        		}
        		// The new province is recorded before the check below, so the next selection is
        		// compared with it.
        		lastProvince=provinceBox.getText().toString();
        		
        		// Going back to the order's original province restores its saved company and locks
        		// the box again, which undoes any forced reselection.
        		if(order.getReceiverInfo().getProvince().equals(lastProvince))
        		{
        			expressBox.setValue(order.getExpress().getCompanyValue());
        			expressBox.setEnabled(false);
        		}
        		// City choices always follow the selected province, whatever happened to the
        		// courier.
        		DialogUtils.loadCities(value.getName(),cityBox);
            }

        });
        
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				saveAddress();
			}
        });
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				goBack();
			}
        });

        // Starts the 2105 query; the form stays empty until render receives the order.
        init();
    }
	
	/**
	 * Returns true when value matches no item name, meaning the current courier is not offered in
	 * items. An empty list always gives true, and the first equal name stops the scan. Example:
	 * names [A, B] with value C give true, with value B give false.
	 */
	public boolean needChangeExpress(List<InvoiceType> items,String value)
	{
		boolean result=true;
		for(InvoiceType item:items)
		{
			if(item.getName().equals(value))
			{
				result=false;
				break;
			}
		}
		return result;
	}

    /**{@inheritDoc}*/
    @Override
    public void init()
    {
        // The order key comes from the caller's extras. Navigation stays disabled and the loading
        // dialog stays shown until render turns them back.
        Intent intent=getIntent();
        // 0. 设置导航栏为不可用状态       
        TitleHeader.setNavigationEnabled(this,null,false);
        // 1. 弹出加载对话框
        DialogUtils.showLoading(this);
        // 2. 执行加载处理
        // 2.1 构建请求对象 2105:查询订单
        ServerRequest request=new ServerRequest(2105,1002);
        request.put("orderType",intent.getStringExtra("orderType"));
        request.put("customerOrderId",intent.getStringExtra("customerOrderId"));
        // 2.2 委派处理
        RequestDispatcher.dispatch(this,request);
    }

    /**{@inheritDoc}*/
    @Override
    public void render(Object[] data)
    {
        // data[0] is the function number, data[1] the status and data[2] the payload. Only
        // session_valid counts as success, and every outcome ends by re-enabling navigation and
        // hiding the loading dialog.
        String error=(String)data[1];
        if(error.equals("session_valid"))
        {
            int functionNumber=(Integer)data[0];
            if(functionNumber==2105)
            {// 2105:查询订单
                // The order is kept for the province listener. The courier box is locked again
                // because a freshly loaded order starts with its saved company.
                order=(PcbOrder)data[2];
                expressBox.setEnabled(false);
                
                TextView pcbFileNameView=(TextView)super.findViewById(R.id.tv_pcb_file);
                pcbFileNameView.setText(order.getFileName());
                TextView orderDateView=(TextView)super.findViewById(R.id.tv_order_date);
                orderDateView.setText(DateUtils.format(order.getOrderDate(),"yyyy-MM-dd HH:mm"));
                TextView orderStatusView=(TextView)super.findViewById(R.id.tv_order_status);
                orderStatusView.setText(order.getStatusText());
                
                // 更新联系信息
                ContactInfo2 contactInfo=order.getContactInfo();
                orderLinkName.setText(contactInfo.getOrderLinkName());
                orderLinkPhone.setText(contactInfo.getOrderLinkPhone());

                // 更新收货信息
                ReceiverInfo receiverInfo=order.getReceiverInfo();
                receiverName.setText(receiverInfo.getReceiverName());
                linkPhone.setText(receiverInfo.getPhone());
                addressDetails.setText(receiverInfo.getDetails());
                provinceBox.setValue(receiverInfo.getProvince());
                // lastProvince starts at the stored province, so the listener treats only a
                // different later pick as a change.
                lastProvince=provinceBox.getValue();
                // Whether the province can be changed at all is decided by the order itself.
                if(order.isProvinceEditable())
                {
                    provinceBox.setEnabled(true);
                }
                else
                {
                    provinceBox.setEnabled(false);
                }
                // Cities are loaded for the stored province first, so the stored city is set
                // against that province's list.
                DialogUtils.loadCities(receiverInfo.getProvince(),cityBox);
                cityBox.setValue(receiverInfo.getCity());

                // Order type 1 reads courier options under code 11 and every other type under 12;
                // the branch below always replaces the initial 11.
                int invoiceType=11;
                if("1".equals(order.getOrderType()))
                {
                    invoiceType=11;
                }
                else
                {
                    invoiceType=12;
                }
                inExpressList=CacheQuery.queryItems(this,invoiceType,27,"in");
				outExpressList=CacheQuery.queryItems(this,invoiceType,27,"out");
				// The starting list depends on whether the stored province is local; the order's
				// saved company is then selected in it.
				if(DialogUtils.isLocalProvince(receiverInfo.getProvince()))
				{
					expressBox.setItems(inExpressList);
				}
				else
				{
					expressBox.setItems(outExpressList);
				}
				expressBox.setValue(order.getExpress().getCompanyValue());
            }
            else if(functionNumber==2113)
            {// 2113:更新收货信息
                // For 2113, data[2] holds either success or a message from the server, which is
                // shown as it stands.
                String result=(String)data[2];
                if("success".equals(result))
                {
                    Toast.makeText(this,R.string.note_update_success,Toast.LENGTH_SHORT).show();
                    // The caller receives RESULT_CODE_EDIT with message=success, and this screen
                    // closes.
                    Intent intent=new Intent();
                    intent.putExtra("message","success");
                    super.setResult(RESULT_CODE_EDIT,intent);
                    super.finish();
                }
                else
                {
                    Toast.makeText(this,result,Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if(error.equals("communicate_error"))
        {
            // A communication failure and any other status that is not session_valid get different
            // toasts; neither changes the form.
            Toast.makeText(this,R.string.communicate_error,Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(this,R.string.system_server_error,Toast.LENGTH_SHORT).show();
        }
        
        // 0. 设置导航栏为有效
        TitleHeader.setNavigationEnabled(this,null,true);
        // 1. 取消加载对话框
        DialogUtils.hideLoading(this);
    }

    /**{@inheritDoc}*/
    @Override
    public void refresh()
    {
        init();
    }

    // ------------------------------
    // 以下为私有业务方法


    /**
     * 保存收货信息
     */
    private void saveAddress()
    {
        // Reads every field, then checks them in a fixed order and stops at the first problem with
        // a toast and focus on that field. Nothing is sent until all checks pass and the user
        // confirms.
        DialogUtils.hideKeyboard(this);
        String orderLinkNameText=orderLinkName.getText().toString();
        String orderLinkPhoneText=orderLinkPhone.getText().toString();
        String receiverNameText=receiverName.getText().toString();
        String linkPhoneText=linkPhone.getText().toString();
		String expressText=expressBox.getValue();
        String province=provinceBox.getValue();
        String city=cityBox.getValue();
        String address=addressDetails.getText().toString();
        // 1. 数据校验
        if(StringUtils.isEmpty(expressText))
        {
            // The courier is checked first, so after a province change that cleared it, the user
            // is sent back to it before anything else.
            Toast.makeText(this,R.string.prompt_choose_express_company,Toast.LENGTH_SHORT).show();
            expressBox.requestFocus();
        }
        else if(StringUtils.isEmpty(orderLinkNameText))
        {
            Toast.makeText(this,R.string.prompt_order_linker,Toast.LENGTH_SHORT).show();
            orderLinkName.requestFocus();
        }
        else if(StringUtils.isEmpty(orderLinkPhoneText))
        {
            Toast.makeText(this,R.string.prompt_linker_phone,Toast.LENGTH_SHORT).show();
            orderLinkPhone.requestFocus();
        }
        else if(orderLinkPhoneText.trim().length()<11)
        {
            // Phone numbers are checked only for length after trimming: 10 characters fail, 11 or
            // more pass, and the characters themselves are not checked.
            Toast.makeText(this,R.string.prompt_mobile_format,Toast.LENGTH_SHORT).show();
            orderLinkPhone.requestFocus();
        }
        else if(StringUtils.isEmpty(receiverNameText))
        {
            Toast.makeText(this,R.string.prompt_order_receiver,Toast.LENGTH_SHORT).show();
            receiverName.requestFocus();
        }
        else if(StringUtils.isEmpty(linkPhoneText))
        {
            Toast.makeText(this,R.string.prompt_receiver_phone,Toast.LENGTH_SHORT).show();
            linkPhone.requestFocus();
        }
        else if(linkPhoneText.trim().length()<11)
        {
            Toast.makeText(this,R.string.prompt_mobile_format,Toast.LENGTH_SHORT).show();
            linkPhone.requestFocus();
        }
        else if(StringUtils.isEmpty(province))
        {
            Toast.makeText(this,R.string.prompt_choose_province,Toast.LENGTH_SHORT).show();
            provinceBox.requestFocus();
        }
        else if(StringUtils.isEmpty(city))
        {
            Toast.makeText(this,R.string.prompt_choose_city,Toast.LENGTH_SHORT).show();
            cityBox.requestFocus();
        }
        else if(StringUtils.isEmpty(address))
        {
            Toast.makeText(this,R.string.prompt_address_details,Toast.LENGTH_SHORT).show();
            addressDetails.requestFocus();
        }
        else
        {
            // 提交到服务器端
            // 设置联系信息
            final ContactInfo2 contactInfo=new ContactInfo2();
            // New objects are built from the form instead of editing the loaded order, so the
            // request carries only contact, receiver, courier, order type and id.
            contactInfo.setOrderName(orderLinkNameText);
            contactInfo.setOrderPhone(orderLinkPhoneText);
            
            // 设置收货信息
            final ReceiverInfo receiverInfo=new ReceiverInfo();
            receiverInfo.setReceiverName(receiverNameText);
            receiverInfo.setPhone(linkPhoneText);
            receiverInfo.setProvince(province);
            receiverInfo.setCity(city);
            receiverInfo.setDetails(address);
            
			ExpressInfo expressInfo=new ExpressInfo();
			expressInfo.setCompanyValue(expressText);
			
            
            // 2. 构建业务对象
            final PcbOrder pcbOrder=new PcbOrder();;
            // 2.1 设置联系信息
            pcbOrder.setContactInfo(contactInfo);
            // 2.2 设置收货信息
            pcbOrder.setReceiverInfo(receiverInfo);
           
            // 2.3 设置快件信息
            pcbOrder.setExpress(expressInfo);
            

            Intent intent=super.getIntent();
            pcbOrder.setOrderType(intent.getStringExtra("orderType"));
            // customerOrderId arrives as a string extra; Integer.parseInt throws
            // NumberFormatException if it is not a plain integer.
            pcbOrder.setCustomerOrderId(Integer.parseInt(intent.getStringExtra("customerOrderId")));

            // 3. 弹出确认框
            DialogUtils.showConfirm(this,R.string.confirm_update,new ConfirmCallback()
            {
				// Runs only when the user confirms. The 2113 reply then goes through render, which
				// closes the screen on success.
				@Override
				public void onConfirm(Context context)
				{
					// 0. 设置导航栏为不可用状态
					TitleHeader.setNavigationEnabled(PcbAddressEditActivity.this,null,false);
					// 1. 弹出加载对话框
					DialogUtils.showLoading(PcbAddressEditActivity.this);
					// 2. 执行加载处理
					// 2.1 构建请求对象  2113:修改收货地址
					ServerRequest request=new ServerRequest(2113,1002);
					// The whole built order is sent under the key pcb.
					request.put("pcb",pcbOrder);
					// 2.2 委派处理
					RequestDispatcher.dispatch(PcbAddressEditActivity.this,request);
				}
            });
        }
    }

    /**
     * 返回上一界面
     */
    private void goBack()
    {
        // Cancelling only delegates to the base class's back(); no result code is set here.
        super.back();
    }
}

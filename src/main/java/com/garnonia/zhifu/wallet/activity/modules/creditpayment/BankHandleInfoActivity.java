/*
 * Lists bank counters and their addresses for credit-payment signup. initView fills a fixed list
 * of five entries, and initData sets the layout and binds the ListView to a BankAddressAdapter
 * over that same list. This means initView must run before initData, or the adapter would hold a
 * null list. The back image calls onKeyboardHidden, which finishes the activity.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;

import java.util.ArrayList;
import java.util.List;

public class BankHandleInfoActivity extends GeneralStructuralActivity {

	private TextView titleText;
	private ImageView backImage;
	private ListView listView;

	List<BankAddress> bankList;
	
	@Override
	public void initView() {

		bankList = new ArrayList<BankAddress>();
		bankList.add(new BankAddress("XXX柜面1","详细地址1"));
		bankList.add(new BankAddress("XXX柜面2","详细地址2"));
		bankList.add(new BankAddress("XXX柜面3","详细地址3"));
		bankList.add(new BankAddress("XXX柜面4","详细地址4"));
		bankList.add(new BankAddress("XXX柜面5","详细地址5"));
		
		
	}

	@Override
	public void initData() {
		setContentView(R.layout.paymentbycredit_bank_handle);
		backImage = (ImageView) findViewById(R.id.headtitleplus_backimage);
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleText.setText(R.string.paymentbycredit_signup);
		
		listView = (ListView) findViewById(R.id.lv_paymentbycredit_bankadd);
		// The adapter keeps this list reference and does not copy it, so changes to bankList
		// appear only after notifyDataSetChanged.
		listView.setAdapter(new BankAddressAdapter(this,bankList));
		
		
	}

	@Override
	public void refreshState() {
	}

	@Override
	public void initListeners() {
		backImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onKeyboardHidden();
			}
		});
	}

	@Override
	public void onMessage(int id) {
	}

	@Override
	public void onKeyboardHidden() {
		 finish();
	}
	
	private class BankAddressAdapter extends BaseAdapter {
		private List<BankAddress> addresses;
		private LayoutInflater inflater;

		public BankAddressAdapter(Context context, List<BankAddress> items) {
			addresses = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			
			return addresses.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position, not the BankAddress, and the id is also the position.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TextView bankNameView = null, bankAddressView = null;
			// A row is inflated only when there is no recycled view, but both text views are
			// looked up and refilled on every call, so a reused row shows the right entry.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.paymentbycredit_addresslist_item,
						null);
			}
			bankNameView = (TextView) convertView
					.findViewById(R.id.tv_bankName);
			bankAddressView = (TextView) convertView
					.findViewById(R.id.tv_bankAddress);
			bankNameView.setText(addresses.get(position).getBankName());
			bankAddressView.setText(addresses.get(position).getBankAddress());
	
			return convertView;
		}
	}
        
	/**
	 * An immutable pair of a counter's name and its address, shown as one list row.
	 */
	private class BankAddress {
		private String bankName;
		private String bankAddress;

		public BankAddress(String bankName, String bankAddress) {
		
			this.bankName =bankName;
			this.bankAddress =bankAddress;
		}
		
		public String getBankName() {
			return bankName;
		}

		public String getBankAddress() {
			return bankAddress;
		}
		
	}
}

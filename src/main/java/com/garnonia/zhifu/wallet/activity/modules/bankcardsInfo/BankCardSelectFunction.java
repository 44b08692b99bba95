/*
 * Screen opened after a card is tapped, showing a fixed three-row list. The first row gives the
 * tail number of the chosen card, the second a withdraw label and the third a deposit label.
 * initView copies the chosen index from AppState into selectedCardIndex. getView later uses that
 * index on the logged-in user's card list, so the index must still be valid when rows are drawn.
 * No row click handling is set here.
 */
package com.garnonia.zhifu.wallet.activity.modules.bankcardsInfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;

public class BankCardSelectFunction extends GeneralStructuralActivity {
    HeadTitleBar titleBar;
    ListView functionListView;
    /**
     * Position in the logged-in user's card list, written to AppState by BankCardAdapter before it
     * sends 1002.
     */
    int selectedCardIndex;

    @Override
    public void initView() {
        this.selectedCardIndex = AppState.getInstance().getBankCardSelect();
    }

    @Override
    public void initData() {
        setContentView(R.layout.activity_selectbank);
        titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
        titleBar.setTitle(getString(R.string.TextView_activity_bankcard_selectfunctio_title_str));
        functionListView = (ListView) findViewById(R.id.ListView_activity_selectbank_bankcard);
    }

    @Override
    public void refreshState() {
        // A new adapter each refresh redraws all three rows from current AppState data.
        functionListView.setAdapter(new FunctionAdapter());
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void onMessage(int message) {


    }

    @Override
    public void onKeyboardHidden() {

    }

    class FunctionAdapter extends BaseAdapter {
        LayoutInflater inflater = LayoutInflater.from(BankCardSelectFunction.this);

        @Override
        public int getCount() {
            // Always three rows: card, withdraw, deposit.
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each known position inflates a new row rather than reusing convertView; any other
            // position would return convertView unchanged.
            switch (position) {
                case 0://银行卡: the card that was tapped
                    convertView = inflater.inflate(R.layout.activity_selectbank_textitem, null);
                    // The card list is read again from AppState here, so the number shown is for
                    // whatever card now sits at selectedCardIndex; the number needs at least four
                    // characters for the substring.
                    String number = AppState.getInstance().getLoggedInUser().getBankCardInfos().get(selectedCardIndex).getBankCardNum();
                    ((TextView) convertView.findViewById(R.id.bankcardinfo_functionname)).setText(getString(R.string.bankcard_tail_number) + number.substring(number.length() - 4));
                    break;
                case 1://提现
                    // The label is set by resource id, so it follows the current locale.
                    convertView = inflater.inflate(R.layout.activity_selectbank_textitem, null);
                    ((TextView) convertView.findViewById(R.id.bankcardinfo_functionname)).setText(R.string.button_persoanl_center_drawing_str);
                    break;
                case 2://充值
                    convertView = inflater.inflate(R.layout.activity_selectbank_textitem, null);
                    ((TextView) convertView.findViewById(R.id.bankcardinfo_functionname)).setText(R.string.button_persoanl_center_deposit_str);
                    break;

                default:
                    break;
            }
            return convertView;
        }

    }

}

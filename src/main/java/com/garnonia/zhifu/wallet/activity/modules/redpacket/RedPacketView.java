/*
 * Compound view for one red packet: it inflates layout_redpack into itself and offers setters for
 * the picture's open or closed image, the sender line and the amount. Both constructors inflate
 * before returning, so the child views exist before any setter is called.
 */
package com.garnonia.zhifu.wallet.activity.modules.redpacket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;

public class RedPacketView extends FrameLayout {
    private TextView senderText, amountText;
    private ImageView pictureView;

    public RedPacketView(Context context) {
        super(context);
        initView();
    }

    public RedPacketView(Context context, AttributeSet attrset) {
        super(context, attrset);
        initView();
    }

    /**
     * The selection state is copied onto the picture so its drawable can react to it.
     */
    @Override
    public void setSelected(boolean selected) {
        pictureView.setSelected(selected);
        super.setSelected(selected);
    }

    public void setImageViewClickListener(View.OnClickListener listener) {
        pictureView.setOnClickListener(listener);
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_redpack, this);

        pictureView = (ImageView) findViewById(R.id.imageView1);
        senderText = (TextView) findViewById(R.id.textView1);
        amountText = (TextView) findViewById(R.id.textView2);
    }

    /**
     * Opening also reveals the amount; closing swaps only the image and leaves the amount's
     * visibility as it was.
     */
    public void setOpenState(boolean opened) {
        if (opened) {
            pictureView.setImageResource(R.drawable.my_redpacket_open);
            setAmountVisible(true);
        } else {
            pictureView.setImageResource(R.drawable.my_redpacket_close);
        }
    }

    public void setSenderName(String name) {
        senderText.setText(getContext().getString(R.string.come_from, name));
        senderText.setVisibility(View.VISIBLE);
    }

    /**
     * Formats the value through the redpacket_yuan string resource; visibility is left to
     * setAmountVisible or setOpenState.
     */
    public void setMoneyAmount(double amount) {
        amountText.setText(getContext().getString(R.string.redpacket_yuan, amount));
    }

    public void setAmountVisible(boolean visible) {
        amountText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

/*
 * Shows the questions and answers of one help category as a list, where tapping a question expands
 * or collapses its answer. The category name and 1-based index arrive as intent extras in
 * initView. initData then loads QaItem entries from string resources named after that index and
 * hands them to DetailAdapter. Expansion state lives in each QaItem, and the adapter redraws every
 * row from it after each toggle.
 */
package com.garnonia.zhifu.wallet.activity.modules.settings;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;

import java.util.ArrayList;
import java.util.List;

public class HelpDetailActivity extends GeneralStructuralActivity {

	private ListView listView;
	private HeadTitleBar titleBar;
	private String typeName; // 帮助类型名称
	private int typeIndex; // 类型索引
	private List<QaItem> details; // 详细帮助

	
	// ///////////////////////////////////////////////////////// 重写父类生命周期方法
	@Override
	public void onMessage(int what) {

	}

	@Override
	public void initView() {
		// initData uses typeName and typeIndex, so these fields must be set before it runs.
		Intent intent = getIntent();
		typeName = intent.getStringExtra("typeName");
		// A value of -1 marks a missing typeIndex extra, and loadQaItems then returns an empty
		// list.
		typeIndex = intent.getIntExtra("typeIndex", -1);

	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_help_detail);

		titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
		titleBar.setTitle(typeName);

		listView = (ListView) findViewById(R.id.lv_help_main);
		listView.setCacheColorHint(Color.TRANSPARENT);

		details = loadQaItems();

		listView.setAdapter(new DetailAdapter());

	}

	/**
	 * 从string.xml中加载并返回所有的详细帮助。
	 */
	private List<QaItem> loadQaItems() {
		List<QaItem> list = new ArrayList<QaItem>();

		if (typeIndex == -1) {// typeIndex非法
			return list;
		}

		// For typeIndex 2 the count resource is help_t2_q_count. If it is undefined, the lookup
		// yields 0, getString throws, and the count stays 0.
		int detailsCountId = getResources().getIdentifier("help_t" + typeIndex + "_q_count", "string",
				getPackageName());
		int detailsCount = 0;
		try {
			detailsCount = Integer.parseInt(getResources().getString(detailsCountId));
		} catch (Exception e) {
			// 数量无效时按0处理
		}

		for (int i = 1; i <= detailsCount; i++) {
			// Question j of type 2 is help_t2_qj and its answer is help_t2_qj_a, for example
			// help_t2_q3 and help_t2_q3_a. Every pair from 1 up to the count must be defined,
			// because a failed lookup here is not caught.
			int qId = getResources().getIdentifier("help_t" + typeIndex + "_q" + i, "string", getPackageName());
			int aId = getResources().getIdentifier("help_t" + typeIndex + "_q" + i + "_a", "string", getPackageName());
			// Every item starts collapsed.
			QaItem qaItem = new QaItem(getResources().getString(qId), getResources().getString(aId), false);
			list.add(qaItem);
		}

		return list;
	}

	@Override
	public void refreshState() {

	}

	@Override
	public void initListeners() {
		titleBar.setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

	}

	@Override
	public void onKeyboardHidden() {
		finish();
	}

	// ////////////////////////////////////////////////////////// 内部功能类
	/**
	 * 问答项
	 * 
	 */
	private class QaItem {
		String question;
		String answer;
		// 展开是真，关闭是假
		boolean expanded;

		/**
		 * 
		 * @param question
		 *            问题
		 * @param answer
		 *            答案
		 * @param expanded
		 *            展开状态
		 */
		public QaItem(String question, String answer, boolean expanded) {
			this.question = question;
			this.answer = answer;
			this.expanded = expanded;
		}
	}

	/**
	 * 问答列表适配器
	 * 
	 */
	private class DetailAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return details.size();
		}

		@Override
		public Object getItem(int position) {
			return details.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private ViewHolder viewHolder;

		/**
		 * 绘制item，点击问题时切换答案的展开状态
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view gets a fresh ViewHolder stored as its tag, and a recycled view reuses the
			// holder from its tag. Because views are reused, each row's text, visibility and icon
			// are set again below.
			viewHolder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.activity_help_detail_item, null);
				viewHolder = new ViewHolder();
				viewHolder.questionView = (TextView) convertView.findViewById(R.id.tv_help_detail_item_q);
				viewHolder.answerView = (TextView) convertView.findViewById(R.id.tv_help_detail_item_a);
				viewHolder.answerLayout = (LinearLayout) convertView.findViewById(R.id.ll_help_detail_item_a);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// 问答项
			final QaItem qaItem = (QaItem) getItem(position);

			// Rows are numbered from 1, so position 0 shows as 1、 followed by the question.
			viewHolder.questionView.setText((position + 1) + "、" + qaItem.question);
			viewHolder.answerView.setText(qaItem.answer);
			if (qaItem.expanded) {
				viewHolder.answerLayout.setVisibility(View.VISIBLE);
				viewHolder.questionView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
						.getDrawable(R.drawable.help_detail_item_top), null);
			} else {
				viewHolder.answerLayout.setVisibility(View.GONE);
				viewHolder.questionView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
						.getDrawable(R.drawable.help_detail_item_down), null);
			}

			// The listener is set again on every bind so that a recycled row toggles the item it
			// now shows. notifyDataSetChanged makes getView redraw the rows with the new state.
			viewHolder.questionView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					qaItem.expanded = !qaItem.expanded;
					notifyDataSetChanged();
				}
			});

			return convertView;
		}

	}

	// 视图复用相关代码
	private static class ViewHolder {
		public TextView questionView;
		public LinearLayout answerLayout;
		public TextView answerView;
	}

}

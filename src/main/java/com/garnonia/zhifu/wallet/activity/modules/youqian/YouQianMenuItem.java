package com.garnonia.zhifu.wallet.activity.modules.youqian;

public class YouQianMenuItem{
	private int iconResId;
	private String title;
	private int badgeCount;
	private boolean selected;
	private int position;
	
	
	public YouQianMenuItem(int iconResId, String title, int position, boolean isSelected) {
		this.iconResId = iconResId;
		this.title = title;
		this.position = position;
		selected = isSelected;
	}
	
	public void setSelected(boolean isSelected) {
		selected = isSelected;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public int getIconResId() {
	      return iconResId;
	}
	
	public String getTitle() {
		return title;
	}

	public int getPosition() {
		return position;
	}
	
	public int getBadgeCount() {
		return badgeCount;
	}
	
	public void setBadgeCount(int numOfWarnning) {
		badgeCount = numOfWarnning;
	}
	
}

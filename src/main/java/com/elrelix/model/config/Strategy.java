/*
 * A mutable settings bean with three switches and a day count; every switch starts false and
 * validLogDays starts at 0 until a setter changes it.
 */
package com.elrelix.model.config;

public class Strategy {

	private boolean allSwitch=false;
	private boolean dateSwitch=false;
	private boolean flockSwitch=false;
	/**
	 * Stays 0 unless setValidLogDays is called; the setter stores any int as given.
	 */
	private int validLogDays=0;

	public boolean isAllSwitch() {
		return allSwitch;
	}
	public void setAllSwitch(boolean allSwitch) {
		this.allSwitch = allSwitch;
	}
	public boolean isDateSwitch() {
		return dateSwitch;
	}
	public void setDateSwitch(boolean dateSwitch) {
		this.dateSwitch = dateSwitch;
	}
	public boolean isFlockSwitch() {
		return flockSwitch;
	}
	public void setFlockSwitch(boolean flockSwitch) {
		this.flockSwitch = flockSwitch;
	}
	public int getValidLogDays() {
		return validLogDays;
	}
	public void setValidLogDays(int validLogDays) {
		this.validLogDays = validLogDays;
	}

}

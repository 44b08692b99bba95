/*
 * Groups the time, flock and report-success drive settings into one object.
 */
package com.elrelix.model.config;

public class Threshold {

	/**
	 * Each drive is created eagerly, so the getters return a non-null object unless a setter has
	 * been passed null.
	 */
	private TimeDrive timeDrive = new TimeDrive();
	private FlockDrive flockDrive = new FlockDrive();
	private ReportSuccessDrive reportSuccessDrive = new ReportSuccessDrive();

	public TimeDrive getTimeDrive() {
		return timeDrive;
	}

	public void setTimeDrive(TimeDrive timeDrive) {
		this.timeDrive = timeDrive;
	}

	public FlockDrive getFlockDrive() {
		return flockDrive;
	}

	public void setFlockDrive(FlockDrive flockDrive) {
		this.flockDrive = flockDrive;
	}

	public ReportSuccessDrive getReportSuccessDrive() {
		return reportSuccessDrive;
	}

	public void setReportSuccessDrive(ReportSuccessDrive reportSuccessDrive) {
		this.reportSuccessDrive = reportSuccessDrive;
	}
}

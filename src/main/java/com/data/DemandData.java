/*
 * Holds one purchase request as a list row needs it: id, title, fee, address, a date text, a
 * distance and the row's list index. Everything is set in a constructor and read through getters,
 * and only showdate can change afterwards.
 */
package com.data;

/**
 * 一条代购任务（列表中的一项）
 */
public class DemandData {
	private String buyid;
	private String title;
	private String handlingfee;
	private String address;
	private String showdate;
	private String distance;
	private int listIndex;

	// 附近的代购：showdate为剩余秒数，handlingfee处显示代购地点
	public DemandData(String buyid, String title, String handlingfee, String address,
			String showdate, String distance, String insertdate, int listIndex) {
		// Delegates with type 0, then sets showdate and distance, which the other constructor
		// leaves null.
		this(buyid, title, handlingfee, address, insertdate, listIndex, 0);
		this.showdate = showdate;
		this.distance = distance;
	}

	// 我的代购记录：showdate另行设置
	public DemandData(String buyid, String title, String handlingfee, String address,
			String insertdate, int listIndex, int type) {
		// showdate and distance stay null here. getShowdate returns null until setShowdate is
		// called.
		this.buyid = buyid;
		this.title = title;
		this.handlingfee = handlingfee;
		this.address = address;
		this.listIndex = listIndex;
	}

	public String getBuyid() {
		return buyid;
	}

	public String getTitle() {
		return title;
	}

	public String getHandlingfee() {
		return handlingfee;
	}

	public String getAddress() {
		return address;
	}

	public String getShowdate() {
		return showdate;
	}

	public void setShowdate(String showdate) {
		this.showdate = showdate;
	}

	public String getDistance() {
		return distance;
	}

	public int getListIndex() {
		return listIndex;
	}
}

/*
 * Three states plus UNKNOW; SysPrefer stores the integer values, and getQuality maps a stored int
 * back to a constant.
 */
package com.library.ping.task;

public enum Quality {

	UNKNOW(-1),	
	OK(0),
	BUSY(1),
	NONE(2);

	int val;
	private Quality(int value) {
		val = value;
	}
	public int getVal() {
		return val;
	}
	public static Quality getQuality(int val) {
		
		for (Quality q : Quality.values()) {
			if (q.getVal() == val)
				return q;
		}
		return UNKNOW;
	}
	
	public enum TYPE {
		NET,
		SERVER
	}
}

/*
 * Holder for two strings, written only through its setters.
 */
package com.garrelix.padelaplp;

/**
 * One entry (id, name) of a reservation's "paymentMethods" array.
 */
public class Bookingchild {
	private String id, name;

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}
}

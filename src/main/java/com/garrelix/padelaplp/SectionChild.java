/*
 * Holds one player's six values as strings, set one at a time through setters; the class has no
 * getters and never checks or converts what it is given.
 */
package com.garrelix.padelaplp;

/**
 * One player of a match or reservation, as read from its "partners" array.
 */
public class SectionChild {
	/**
	 * Every field stays null until its own setter runs.
	 */
	private String idPlayer, idCustomer, name, image, total, alert;

	public void setIdPlayer(String idPlayer) {
		this.idPlayer = idPlayer;
	}

	public void setIdCustomer(String idCustomer) {
		this.idCustomer = idCustomer;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}
}

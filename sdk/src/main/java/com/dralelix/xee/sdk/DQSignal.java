/*
 * Links a signal's name, category, id and unit to its CanSignal definition. The no-argument
 * constructor marks every field as unset with -1, "-1" or null.
 */
package com.dralelix.xee.sdk;

public class DQSignal {
	public String name;
	public long category;
	public long id;
	public String um;
	public CanSignal canSignal;


	public DQSignal() {
		this.name = "-1";
		this.category = -1; 
		this.id = -1;
        this.um = "-1"; 
		this.canSignal = null;
	}
	
	public DQSignal(String name, long category, long id, String um , CanSignal canSignal) {
		this.name = name;
		this.category = category; 
		this.id = id;
        this.um = um; 
		this.canSignal = canSignal;
	}




}

/*
 * Pairs an action with the name of the method to run and a continue flag: setNotGoon clears the
 * flag for isGoon to report, and invoke only sets it back to true and returns null.
 */
package com.ralnelix.platform.controller;

public class ActionInvocation {
	private String nameOfActionMethod;
	private Action2 action;
	private boolean goon;

	public ActionInvocation(Action2 action, String nameOfActionMethod) {
		this.nameOfActionMethod = nameOfActionMethod;
		this.action = action;
		this.goon = true;
	}

	public void setNameOfActionMethod(String nameOfActionMethod) {
		this.nameOfActionMethod = nameOfActionMethod;
	}

	public String getNameOfActionMethod() {
		return nameOfActionMethod;
	}

	public Action2 getAction() {
		return action;
	}

	public String invoke() {
		this.goon = true;
		return null;
	}

	public void setNotGoon() {
		goon = false;
	}

	public boolean isGoon() {
		return goon;
	}
}

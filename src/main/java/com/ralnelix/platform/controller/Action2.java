/*
 * Base for request-handling actions: keeps paging state, the selected ids and a message, and
 * stores the logged-in user in the inherited session under one key shared by every action.
 */
package com.ralnelix.platform.controller;

/**
 * 业务逻辑处理基类
 * 
 */
public class Action2 extends ActionBase {
	/** 缺省用户标识键 */
	private static String sessionNameUser = "__user__";
	/** 缺省最大每页显示记录的数 */
	private static final int DEFAULT_PAGE_SIZE = PageSupport.DEFAULT_PAGE_SIZE;

	public static void setSessionNameUser(String sessionName) {
		// Static, so changing the key affects all actions, and users stored under the old key are
		// no longer found.
		sessionNameUser = sessionName;
	}

	/** 活动页数 */
	protected int page = 1;
	/** 每页显示记录数量 */
	protected int rows = DEFAULT_PAGE_SIZE;
	/** 所选择列表项的id */
	private String ids = "";
	/** 全局消息 */
	protected String message = "";

	protected Action2() {

	}

	/**
	 * 设置登录后的用户对象
	 * 
	 * @param user
	 */
	protected void setLoginedUser(Object user) {
		session.setAttribute(sessionNameUser, user);
	}

	/**
	 * 获取登录后的用户对象
	 * 
	 * @return
	 */
	protected Object getLoginedUser() {
		return session.getAttribute(sessionNameUser);
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page <= 0 ? 1 : page;
	}

	public int getPageSize() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
		// Negative sizes are flipped and zero becomes the default, e.g. -20 gives 20.
		this.rows = this.rows < 0 ? -this.rows : this.rows;
		this.rows = (this.rows == 0) ? DEFAULT_PAGE_SIZE : this.rows;
	}

	public String getIds() {
		return ids;
	}

	public void setIds(String ids) {
		// Accepts only comma-separated digits such as 3,17,42; "3, 17" or "" sets the message and
		// clears ids.
		if (!ids.matches("^\\d+(,\\d+)*$")) {
			this.message = "非法的ID";
			this.ids = "";
		} else {
			this.ids = ids;
		}
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}

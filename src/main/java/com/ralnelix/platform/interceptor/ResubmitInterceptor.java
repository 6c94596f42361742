/*
 * Guards an action against repeated submission with a one-time token. The request parameter
 * __submit_stub__ carries "<session key>_._<value>"; when it is present, its value must equal the
 * session attribute under that key, which is then removed. On a mismatch the action is not invoked
 * and the result is "resubmit", or "resubmit_ajax" for an ajax call. Otherwise it stores a fresh
 * token in the session, keyed by the action method name, puts it in the request for the next page,
 * and proceeds.
 */
package com.ralnelix.platform.interceptor;

import com.ralnelix.platform.controller.Action2;
import com.ralnelix.platform.controller.ActionInvocation;
import com.ralnelix.platform.util.CommonUtils;

/**
 * <b>重复提交拦截器</b><br/>
 * 
 */
public class ResubmitInterceptor extends AbstractInterceptor {
	
	/** 拒绝重复提交 */
	private static final String RESUBMIT = "resubmit";
	/** 拒绝重复提交 ajax */
	private static final String RESUBMIT_AJAX = "resubmit_ajax";
	
	/** session与页面标识间的分隔字符串 */
	private static final String DELIMITER = "_._";
	
	/** 页面重复提交标识属性名称 */
	private static final String STUB_NAME = "__submit_stub__";
	
	
	/**
	 * 执行重复提交验证
	 */
	@Override
	public String intercept(ActionInvocation invocation) {
		Action2 action = invocation.getAction();
		// 从请求中获取页面重复提交标识
		String stub = action.getParameter(STUB_NAME);
		if (stub != null && !"".equals(stub)) {
			// For example "save_._123" gives pos 4, key "save" and value "123"; a stub without the
			// delimiter skips the check entirely.
			int pos = stub.indexOf(DELIMITER);
			if (pos >= 0) {
				// 取出session保存的标识串
				String oldSessionName = stub.substring(0, pos);
				// 取出页面提交的标识
				String oldStubValue = stub.substring(pos + DELIMITER.length());
				// 比较与删除在同一同步块内，同时提交的同一页面只有一个能通过
				synchronized (ResubmitInterceptor.class) {
					// 比较session与页面的标识，如果不相等，说明已经重复提交
					if (!oldStubValue.equals(action.getSession().getAttribute(oldSessionName))) {
						return action.isAjax() ? RESUBMIT_AJAX : RESUBMIT;
					}
					
					// 否则(session删除标识串)，则继续往下执行
					action.getSession().removeAttribute(oldSessionName);
				}
			}
		}
		
		// 生成method+时间戳唯一字符串
		String sessionName = invocation.getNameOfActionMethod();
		String stubValue = CommonUtils.getTimeUniqueString();
		stub = sessionName + DELIMITER + stubValue;
	    // 用session来保存同步标记串
		action.getSession().setAttribute(sessionName, stubValue);
		// 页面标记串，因页面数据在request范围之内，所以把页面标识放request中
		action.getRequest().setAttribute(STUB_NAME, stub);
		return invocation.invoke();
	}

}

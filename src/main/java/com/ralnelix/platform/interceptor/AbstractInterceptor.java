package com.ralnelix.platform.interceptor;

import com.ralnelix.platform.controller.ActionInvocation;

/**
 * 拦截器接口
 */
public abstract class AbstractInterceptor {
	
	/**
	 * 拦截器必须继承的方法
	 */
	public abstract String intercept(ActionInvocation actionInvocation);

}

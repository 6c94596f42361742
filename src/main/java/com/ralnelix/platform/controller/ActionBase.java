/*
 * Base class for actions. It holds the request, response, session and system options, and gives
 * subclasses parameter access, AJAX detection and the onInit/onFinal hooks around each action
 * method. printJSON collects subclass fields by reflection and writes the non-null ones as one
 * JSON object, using the upload encoding.
 */
package com.ralnelix.platform.controller;

import com.ralnelix.platform.filter.FileUploadBase;
import com.ralnelix.platform.util.CommonUtils;
import com.ralnelix.platform.util.JsonDateValueProcessor;
import com.ralnelix.platform.util.ReflectUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * Action的基类，保存请求相关对象
 */
public class ActionBase {
	private static Logger logger = Logger.getLogger(ActionBase.class);

	protected HttpServletRequest request;
	protected HttpServletResponse response;
	protected HttpSession session;
	/** 系统参数(xstruts.xml中的option) */
	protected Map<String, String> systemOptions;

	public void setSystemOptions(Map<String, String> systemOptions) {
		this.systemOptions = systemOptions;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
		// getSession() with no argument creates a session when none exists, so session is never
		// null after this call.
		this.session = request.getSession();
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public HttpSession getSession() {
		return session;
	}

	public String getParameter(String name) {
		// Goes through CommonUtils, so the escaped value is returned once filterSpecialCharacters
		// has run on this request.
		return CommonUtils.getParameter(request, name);
	}

	/**
	 * 是否AJAX调用
	 */
	public boolean isAjax() {
		String strAjax = request.getParameter("__ajax__");
		// Any X-Requested-With header counts, whatever its value, and so does __ajax__=yes in any
		// letter case.
		return request.getHeader("x-requested-with") != null || (strAjax != null && strAjax.equalsIgnoreCase("yes"));
	}

	/**
	 * 每次调用action方法前执行
	 */
	public void onInit() {
	}

	/**
	 * 每次调用action方法后执行
	 */
	public void onFinal() {
	}

	/**
	 * 以json格式输出action的属性值
	 */
	public void printJSON() {
		Map<String, Object> data = new HashMap<String, Object>();
		// Stops before ActionBase, so request, response, session and systemOptions are never
		// written. Fields of intermediate classes, such as Action2's page, are written.
		for (Class<?> cls = getClass(); cls != ActionBase.class; cls = cls.getSuperclass()) {
			for (Field f : cls.getDeclaredFields()) {
				// Because the check matches "final" alone, final instance fields are skipped as
				// well.
				String strMo = Modifier.toString(f.getModifiers());
				if (strMo.contains("static") || strMo.contains("final")) {//跳过静态属性或静态常量
					continue;
				}
				Object val = ReflectUtils.getter(this, f.getName());
				if (val instanceof Date) {//json-lib按值的类型找处理器，java.sql的日期也按java.util.Date输出
					val = new Date(((Date) val).getTime());
				}
				// Null values are left out, so a missing key in the output means null.
				if (val != null) {
					data.put(f.getName(), val);
				}
			}
		}
		response.setContentType("text/plain");
		response.setCharacterEncoding(FileUploadBase.getEncoding());
		try {
			response.getWriter().print(JSONObject.fromObject(data, JsonDateValueProcessor.getDateJsonConfig()));
		} catch (IOException e) {
			// A write failure is only logged; the caller gets no signal.
			logger.error("printJSON", e);
		}
	}
}

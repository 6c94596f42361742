/*
 * Value processor for json-lib that renders java.util.Date values as text using a configurable
 * SimpleDateFormat pattern. The static getDateJsonConfig factories return a JsonConfig with an
 * instance registered for Date.class, and json-lib then routes both array elements and object
 * properties through process.
 */
package com.ralnelix.platform.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonValueProcessor;

/**
 * <b>json-lib中用于处理日期类型的类。</b>
 */
public class JsonDateValueProcessor implements JsonValueProcessor {
	
	public static final int FORMAT_DATE = 1;
	public static final int FORMAT_DATETIME = 2;
	
	private String format = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 使用默认式样进行转换
	 */
	public JsonDateValueProcessor() {
		super();
	}

	/**
	 * 构造方法.
	 * 
	 * @param format 日期格式类型
	 */
	public JsonDateValueProcessor(int format) {
		super();
		// Any int other than FORMAT_DATE or FORMAT_DATETIME leaves the default date-time pattern
		// in place.
		if (format == JsonDateValueProcessor.FORMAT_DATE) {
			this.format = "yyyy-MM-dd";
		} else if (format == JsonDateValueProcessor.FORMAT_DATETIME) {
			this.format = "yyyy-MM-dd HH:mm:ss";
		}
	}

	/**
	 * 构造方法.
	 * 
	 * @param format 日期格式
	 */
	public JsonDateValueProcessor(String format) {
		super();
		this.format = format;
	}

	public Object processArrayValue(Object value, JsonConfig jsonConfig) {
		return process(value);
	}

	public Object processObjectValue(String key, Object value,
			JsonConfig jsonConfig) {
		return process(value);
	}
	
	public static JsonConfig getDateJsonConfig() {
        JsonConfig jc = new JsonConfig();
	    jc.registerJsonValueProcessor(Date.class, new JsonDateValueProcessor());
	    return jc;
	}

	public static JsonConfig getDateJsonConfig(int format) {
        JsonConfig jc = new JsonConfig();
	    jc.registerJsonValueProcessor(Date.class, new JsonDateValueProcessor(format));
	    return jc;
	}

	public static JsonConfig getDateJsonConfig(String format) {
        JsonConfig jc = new JsonConfig();
	    jc.registerJsonValueProcessor(Date.class, new JsonDateValueProcessor(format));
	    return jc;
	}

	private Object process(Object value) {
		try {
			if (value instanceof Date) {
				// A new formatter on each call means no SimpleDateFormat state is shared between
				// threads; Locale.UK fixes any locale-dependent text.
				SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.UK);
				return sdf.format(value);
			}
		} catch (Exception e) {}
		// Non-dates fall back to toString, and so do dates whose formatting threw; null becomes an
		// empty string.
		return value == null ? "" : value.toString();
	}

}

/*
 * Base type for serializable entities: toList reads each non-static field of the concrete subclass
 * through ReflectUtils.getter into a list, and two static helpers render a Date as text.
 */
package com.ralnelix.platform.common;

import com.ralnelix.platform.util.ReflectUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class Pojo implements Serializable {
	private static Logger logger = Logger.getLogger(Pojo.class);
	private static final long serialVersionUID = 4746112475546238931L;

	/**
	 * Only fields declared on the runtime class are read, not inherited ones; if any getter call
	 * throws, the values gathered so far are returned.
	 */
	public List<Object> toList() {
		List<Object> listValue = new ArrayList<Object>();
		try {
			// 按声明顺序取出所有字段的值，跳过static型成员。
			Field[] f = this.getClass().getDeclaredFields();
			for (int i = 0; i < f.length; i++) {
				if (Modifier.toString(f[i].getModifiers()).contains("static")) {
					continue;
				}
				Object objVal = ReflectUtils.getter(this, f[i].getName());
				listValue.add(objVal);
			}
			return listValue;
		} catch (Exception e) {
			logger.error("toList", e);
		}
		return listValue;
	}

	public static String formatDatetime(Date dt) {
		// A new formatter is built per call, since SimpleDateFormat instances are not thread-safe.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sf.format(dt);
	}

	public static String formatDate(Date d) {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		return sf.format(d);
	}
}

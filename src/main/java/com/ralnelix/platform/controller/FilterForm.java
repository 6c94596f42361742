/*
 * Turns the non-empty fields of a search form subclass into SearchVo conditions: each field whose
 * name starts with qot or num becomes one condition on a column named after the rest of the field
 * name. A value may begin with an operator name and a space, and BETWEEN takes two comma-separated
 * values.
 */
package com.ralnelix.platform.controller;

import com.ralnelix.platform.common.SearchVo;
import com.ralnelix.platform.db.DbUtil;
import com.ralnelix.platform.util.CommonUtils;
import com.ralnelix.platform.util.ReflectUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 模糊搜索FormBean的基类，甄别FilterForm中带对应前缀的字段值，并转换为查询条件。
 */
public abstract class FilterForm extends Form {
	private static Logger logger = Logger.getLogger(FilterForm.class);

	/**
	 * A field holding this value, like a null or "" field, adds no condition.
	 */
	public static final String NONE_VALUE = "__none__";

	private static final int PREFIX_LEN = 3;
	private static final String PREFIX_Q = "qot";
	private static final String PREFIX_N = "num";
	/** 比较值和OP之间的连接字符 */
	private static final char OP_VAL_DELIMITER = ' ';
	/** 范围比较的两个比较值之间的连接字符 */
	private static final String VAL_VAL_DELIMITER = ",";

	public List<SearchVo> toSearchVoList() {
		List<SearchVo> list = new ArrayList<SearchVo>();
		try {
			// 实现所有字段的检查
			Field[] f = this.getClass().getDeclaredFields();
			for (int i = 0; i < f.length; i++) {
				// 过滤掉static和final型成员
				int mod = f[i].getModifiers();
				String strMo = Modifier.toString(mod);
				if (strMo.contains("static") || strMo.contains("final")) {
					continue;
				}
				Object objVal = ReflectUtils.getter(this, f[i].getName());
				if (objVal == null) {
					continue;
				}
				String strVal = objVal.toString();
				if ("".equals(strVal) || NONE_VALUE.equals(strVal)) {
					continue;
				}
				String type = f[i].getName().substring(0, Math.min(PREFIX_LEN, f[i].getName().length()));
				if (type.equals(PREFIX_Q) || type.equals(PREFIX_N)) {
					// Column is the DbUtil prefix plus the name after the three-letter prefix with
					// its first letter lowered, e.g. numAge gives the prefix plus age.
					String field = DbUtil.getFieldPrefix()
							+ CommonUtils.lowerFirstChar(f[i].getName()
									.substring(PREFIX_LEN));
					SearchVo vo = null;
					boolean needQuoted = true;
					// Defaults: qot fields match by quoted LIKE on both sides, num fields by
					// unquoted EQ.
					int op = SearchVo.OP_LIKE_ALL;
					if (type.equals(PREFIX_N)) {
						needQuoted = false;
						op = SearchVo.OP_EQ;
					}
					// The text before the first space is tried as an operator, e.g. "ge 18" gives
					// GE with value 18; if it names no operator, as in "big red", the whole text
					// stays the value.
					String strOp = (strVal.indexOf(OP_VAL_DELIMITER) >= 0) ? strVal
							.substring(0, strVal.indexOf(OP_VAL_DELIMITER))
							: "";
					if (!"".equals(strOp)) {
						strOp = strOp.toUpperCase();
						CommonUtils.TRACE("Comparison op is : " + strOp);
					}
					if (SearchVo.isValidOp(strOp)) {
						op = SearchVo.getOp(strOp);
						strVal = strVal.substring(strVal
								.indexOf(OP_VAL_DELIMITER) + 1);
						CommonUtils
								.TRACE("Comparison value is : " + strVal);
					}
					// 只有范围操作的比较值以逗号分隔
					String[] vals = (op == SearchVo.OP_BETWEEN) ? strVal.split(VAL_VAL_DELIMITER) : new String[] { strVal };
					if (!needQuoted) {
						// A num field becomes quoted when its value, or either of the first two
						// BETWEEN values, is not numeric.
						needQuoted = !(vals.length >= 2 ? isNumeric(vals[0])
								&& isNumeric(vals[1]) : isNumeric(strVal));
					}
					if (vals.length >= 2) {
						// 范围操作，只取前两个值
						vo = new SearchVo(field, op, vals[0], vals[1],
								needQuoted);
					} else {
						vo = new SearchVo(field, op, strVal, needQuoted);
					}
					if (vo != null) {
						list.add(vo);
					}
				} else {
					CommonUtils
							.TRACE("No proper prefix setted in the FilterForm field ("
									+ f[i].getName() + ").");
				}
			}
			return list;
		} catch (Exception e) {
			logger.error("toSearchVoList", e);
		}
		return list;
	}

	private static boolean isNumeric(String value) {
		// Optional minus, digits and an optional fraction after trimming, e.g. -3.5 is numeric but
		// +5, 1e3 and .5 are not.
		return value != null && value.trim().matches("^-?\\d+(\\.\\d+)?$");
	}
}

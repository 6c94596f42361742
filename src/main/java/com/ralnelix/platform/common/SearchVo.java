/*
 * Holds one query condition (a column name, an operator code, one or two values and a quoting
 * flag) and turns a list of them into a SQL condition string. Operators may be given as int codes
 * or as names looked up in OPS. parseCondition starts every condition with AND, so a non-empty
 * result always begins with " AND " and is meant to follow an existing WHERE clause.
 */
package com.ralnelix.platform.common;

import com.ralnelix.platform.util.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchVo {

	public static final int OP_EQ = 0;
	public static final int OP_NOT_EQ = 1;
	public static final int OP_LIKE_ALL = 2;
	public static final int OP_LIKE_LEFT = 3;
	public static final int OP_LIKE_RIGHT = 4;
	public static final int OP_NOT_NULL = 10;
	public static final int OP_NULL = 11;
	public static final int OP_GT = 14;
	public static final int OP_GE = 15;
	public static final int OP_LT = 16;
	public static final int OP_LE = 17;
	public static final int OP_BETWEEN = 20;

	public static final String OP_EQ_STR = "EQ";
	public static final String OP_NOT_EQ_STR = "NE";
	public static final String OP_LIKE_ALL_STR = "LIKE";
	public static final String OP_LIKE_LEFT_STR = "LLIKE";
	public static final String OP_LIKE_RIGHT_STR = "RLIKE";
	public static final String OP_NOT_NULL_STR = "NNULL";
	public static final String OP_NULL_STR = "NULL";
	public static final String OP_GT_STR = "GT";
	public static final String OP_GE_STR = "GE";
	public static final String OP_LT_STR = "LT";
	public static final String OP_LE_STR = "LE";
	public static final String OP_BETWEEN_STR = "BETWEEN";

	/**
	 * Keys are upper-case names; isValidOp and getOp look them up exactly as given, while
	 * setOp(String) upper-cases first.
	 */
	private static final Map<String, Integer> OPS = new HashMap<String, Integer>();

	static {
		OPS.put(OP_EQ_STR, OP_EQ);
		OPS.put(OP_NOT_EQ_STR, OP_NOT_EQ);
		OPS.put(OP_LIKE_ALL_STR, OP_LIKE_ALL);
		OPS.put(OP_LIKE_LEFT_STR, OP_LIKE_LEFT);
		OPS.put(OP_LIKE_RIGHT_STR, OP_LIKE_RIGHT);
		OPS.put(OP_NOT_NULL_STR, OP_NOT_NULL);
		OPS.put(OP_NULL_STR, OP_NULL);
		OPS.put(OP_GT_STR, OP_GT);
		OPS.put(OP_GE_STR, OP_GE);
		OPS.put(OP_LT_STR, OP_LT);
		OPS.put(OP_LE_STR, OP_LE);
		OPS.put(OP_BETWEEN_STR, OP_BETWEEN);
	}

	public static final String AND = " AND ";
	public static final String OR = " OR ";

	private String field;
	private int op;
	private Object value;
	/**
	 * Left false by the two-argument constructor; it only matters for EQ, NE, GT, GE, LT, LE and
	 * BETWEEN, since LIKE values are always quoted and NULL checks carry no value.
	 */
	private boolean needQuoted;
	private Object value2;

	/**
	 * Null操作，不需要指定Value值
	 * 
	 * @param field
	 * @param op
	 */
	public SearchVo(String field, int op) {
		setField(field);
		setOp(op);
		setValue(null);
		setValue2(null);
	}

	/**
	 * Null操作以外的构造函数
	 * 
	 * @param field
	 * @param op
	 * @param value
	 * @param needQuoted
	 */
	public SearchVo(String field, int op, Object value, boolean needQuoted) {
		setField(field);
		setOp(op);
		setValue(value);
		setNeedQuoted(needQuoted);
		setValue2(null);
	}

	/**
	 * BETWEEN
	 * 
	 * @param field
	 * @param op
	 * @param value
	 * @param value2
	 * @param needQuoted
	 */
	public SearchVo(String field, int op, Object value, Object value2,
			boolean needQuoted) {
		setField(field);
		setOp(op);
		setValue(value);
		setNeedQuoted(needQuoted);
		setValue2(value2);
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getField() {
		return field;
	}

	/**
	 * Unknown names fall back to OP_NOT_NULL after a trace, e.g. "ge" becomes "GE" and code 15,
	 * while "foo" becomes code 10.
	 */
	public void setOp(String opStr) {
		String strOp = opStr.toUpperCase();
		op = OP_NOT_NULL;
		if (OPS.containsKey(strOp)) {
			op = OPS.get(strOp);
		} else {
			CommonUtils.TRACE("Unknown op : " + strOp);
		}
	}

	public void setOp(int op) {
		this.op = op;
	}

	public int getOp() {
		return op;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setNeedQuoted(boolean needQuoted) {
		this.needQuoted = needQuoted;
	}

	public boolean isNeedQuoted() {
		return needQuoted;
	}

	public void setValue2(Object value2) {
		this.value2 = value2;
	}

	public Object getValue2() {
		return value2;
	}

	/**
	 * Doubles each backslash and each single quote, e.g. O'Neil becomes O''Neil; a null value
	 * becomes the text null.
	 */
	private static String escape(Object value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Appends one clause per entry in list order; a null or empty list gives "", and a code that
	 * matches no case adds nothing. Example: EQ on name with quoted x, then GT on age with
	 * unquoted 18, gives " AND name = 'x' AND age > 18".
	 */
	public static String parseCondition(List<SearchVo> listSearchVo) {
		if (listSearchVo == null) {
			return "";
		}
		String ret = "";
		for (SearchVo vo : listSearchVo) {
			switch (vo.getOp()) {
			case OP_EQ:
				ret += AND + vo.getField();
				ret += " = ";
				// Unquoted values go in through their toString text as they are; a null value
				// prints as null.
				ret += vo.isNeedQuoted() ? "'" + escape(vo.getValue()) + "'" : vo
						.getValue();
				break;
			case OP_NOT_EQ:
				ret += AND + vo.getField();
				ret += " <> ";
				ret += vo.isNeedQuoted() ? "'" + escape(vo.getValue()) + "'" : vo
						.getValue();
				break;
			case OP_LIKE_ALL:
				ret += AND + vo.getField();
				ret += " LIKE ";
				// LIKE forms ignore needQuoted and always quote and escape; LIKE_LEFT puts % only
				// before the value, LIKE_RIGHT only after it.
				ret += "'%" + escape(vo.getValue()) + "%'";
				break;
			case OP_LIKE_LEFT:
				ret += AND + vo.getField();
				ret += " LIKE ";
				ret += "'%" + escape(vo.getValue()) + "'";
				break;
			case OP_LIKE_RIGHT:
				ret += AND + vo.getField();
				ret += " LIKE ";
				ret += "'" + escape(vo.getValue()) + "%'";
				break;
			case OP_NOT_NULL:
				// NULL checks ignore both values and are wrapped in parentheses with a trailing
				// space.
				ret += AND + "(" + vo.getField();
				ret += " IS NOT NULL) ";
				break;
			case OP_NULL:
				ret += AND + "(" + vo.getField();
				ret += " IS NULL) ";
				break;
			case OP_GT:
				ret += AND + vo.getField();
				ret += " > ";
				ret += vo.isNeedQuoted() ? "'" + escape(vo.getValue()) + "'" : vo
						.getValue();
				break;
			case OP_GE:
				ret += AND + vo.getField();
				ret += " >= ";
				ret += vo.isNeedQuoted() ? "'" + escape(vo.getValue()) + "'" : vo
						.getValue();
				break;
			case OP_LT:
				ret += AND + vo.getField();
				ret += " < ";
				ret += vo.isNeedQuoted() ? "'" + escape(vo.getValue()) + "'" : vo
						.getValue();
				break;
			case OP_LE:
				ret += AND + vo.getField();
				ret += " <= ";
				ret += vo.isNeedQuoted() ? "'" + escape(vo.getValue()) + "'" : vo
						.getValue();
				break;
			case OP_BETWEEN:
				ret += AND + "(" + vo.getField();
				ret += " BETWEEN ";
				// Quoted example: values 1 and 9 on column d give " AND (d BETWEEN '1' AND '9') ".
				ret += vo.isNeedQuoted() ? "'" + escape(vo.getValue()) + "' AND "
						+ "'" + escape(vo.getValue2()) + "') " : vo.getValue()
						+ " AND " + vo.getValue2() + ") ";
				break;
			}
		}
		return ret;
	}

	public static boolean isValidOp(String opStr) {
		return OPS.containsKey(opStr);
	}

	/**
	 * Call only after isValidOp is true for the same name: an absent key returns null, which
	 * cannot unbox to int.
	 */
	public static int getOp(String opStr) {
		return OPS.get(opStr);
	}
}

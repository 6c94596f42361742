/*
 * Base for form beans: holds per-field error messages, the action name and a hint, copies values
 * to and from entity objects by matching field names through ReflectUtils, and offers format
 * checks for input strings. toPojo parses the form's text into the types of the target's fields
 * and records a format error per field on failure; fromPojo copies entity values back as text.
 */
package com.ralnelix.platform.controller;

import com.ralnelix.platform.common.Pojo;
import com.ralnelix.platform.util.ReflectUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 所有MVC表现层FormBean的基类。
 * 继承的FormBean可使用该类的各种校验函数以实现整体的规则和格式控制。
 */
public abstract class Form {
	private static Logger logger = Logger.getLogger(Form.class);

	// Form类域保留字
	public static final String ACTION = "action";
	/** 表单整体错误信息的键 */
	private static final String ERR_FORM = "errForm";
	private String errorFlag;
	/**
	 * Created in the constructor; keys are field names for per-field messages plus ERR_FORM for
	 * the whole form, and toPojo adds to it.
	 */
	protected Map<String, String> errors = null;
	/** Action方法名 */
	private String action;
	/** 提示信息 */
	private String hintMsg;

	protected Form() {
		errors = new HashMap<String, String>();
	}

	public void setErrorFlag(String errorFlag) {
		this.errorFlag = errorFlag;
	}

	public String getErrorFlag() {
		return errorFlag;
	}

	/**
	 * Gives "" for a key with no message, while getErrorMsg() with no argument returns null when
	 * no form error is set.
	 */
	public String getErrorMsg(String key) {
		String value = errors.get(key);
		return value == null ? "" : value;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public String getHintMsg() {
		return hintMsg;
	}

	public void setHintMsg(String hintMsg) {
		this.hintMsg = hintMsg;
	}

	public void setErrorMsg(String key, String value) {
		errors.put(key, value);
	}

	public String getErrorMsg() {
		return errors.get(ERR_FORM);
	}

	public void setErrorMsg(String value) {
		errors.put(ERR_FORM, value);
	}

	public Map<String, String> getErrors() {
		return errors;
	}

	/**
	 * Walks the fields declared on pojoClass, not on the form, and reads the form getter of the
	 * same name; pojoClass needs a no-argument constructor. If that constructor or a getter
	 * throws, the error is logged and the object built so far, or null, is returned.
	 */
	public Object toPojo(Class<?> pojoClass) {
		Object obj = null;
		try {
			obj = pojoClass.newInstance();
			Field[] f = pojoClass.getDeclaredFields();
			for (int i = 0; i < f.length; i++) {
				// 过滤掉static和final型成员
				int mod = f[i].getModifiers();
				String strMo = Modifier.toString(mod);
				if (strMo.contains("static") || strMo.contains("final")) {
					continue;
				}
				Object val = null;
				Object objVal = ReflectUtils.getter(this, f[i].getName());
				if (objVal == null) {
					continue;
				}
				// Any failure other than a number or date format error, such as a non-String
				// value, skips the field without recording an error.
				try {
					// 按实际类型进行转换
					String strType = f[i].getType().getSimpleName();
					if (strType.equals("String")) {
						val = (String) objVal;
					} else if (strType.equals("Integer")
							|| strType.equals("int")) {
						// Parsing does not trim, so " 5" or "abc" records a format error for the
						// field and leaves it unset on the pojo.
						val = Integer.parseInt((String) objVal);
					} else if (strType.equals("Double")
							|| strType.equals("double")) {
						val = Double.parseDouble((String) objVal);
					} else if (strType.equals("Byte") || strType.equals("byte")) {
						val = Byte.parseByte((String) objVal);
					} else if (strType.equals("Short")
							|| strType.equals("short")) {
						val = Short.parseShort((String) objVal);
					} else if (strType.equals("Boolean")
							|| strType.equals("boolean")) {
						// "0" and "1" are accepted; any other text is false unless it equals true
						// ignoring case, and never records an error.
						String b = ((String) objVal).trim();
						if (b.equals("0")) {
							val = false;
						} else if (b.equals("1")) {
							val = true;
						} else {
							val = Boolean.parseBoolean(b);
						}
					} else if (strType.equals("Long") || strType.equals("long")) {
						val = Long.parseLong((String) objVal);
					} else if (strType.equals("Float")
							|| strType.equals("float")) {
						val = Float.parseFloat((String) objVal);
					} else if (strType.equals("Date")) {
						// A 10-character value is read as a date only; anything else needs the
						// time part too.
						SimpleDateFormat sdf = new SimpleDateFormat(
								(((String) objVal).length() == 10) ? "yyyy-MM-dd"
										: "yyyy-MM-dd HH:mm:ss");
						val = sdf.parse((String) objVal);
					}
					// 调用实体类的getter/setter来设置相应的属性值。
					ReflectUtils.setter(obj, f[i].getName(), val, f[i]
							.getType());
				} catch (NumberFormatException | ParseException e) {
					// 数字或日期格式错误，记录该属性的错误信息
					setErrorMsg(f[i].getName(), "格式错误");
				} catch (Exception ignored) {
				}
			}
			return obj;
		} catch (Exception e) {
			logger.error("toPojo", e);
		}
		return obj;
	}

	/**
	 * Runs the other way, over the form's own fields: each non-null value read from the pojo is
	 * passed as its toString text; a getter failure is logged and stops the copy.
	 */
	public void fromPojo(Pojo pojo) {
		try {
			// 实现Pojo到Form的属性值的转移。
			Field[] f = this.getClass().getDeclaredFields();
			for (int i = 0; i < f.length; i++) {
				// 过滤掉static和final型成员
				int mod = f[i].getModifiers();
				String strMo = Modifier.toString(mod);
				if (strMo.contains("static") || strMo.contains("final")) {
					continue;
				}
				Object objVal = ReflectUtils.getter(pojo, f[i].getName());
				if (objVal == null) {
					continue;
				}
				// 调用实体类的getter/setter来设置相应的属性值。
				ReflectUtils.setter(this, f[i].getName(), objVal.toString(),
						f[i].getType());
			}
		} catch (Exception e) {
			logger.error("fromPojo", e);
		}
	}

	/**
	 * 校验输入数据是否为空或空格
	 * 
	 * @param val
	 * @return boolean
	 */
	public boolean isEmpty(String val) {
		if ((val == null) || ((val.trim()).equals("")))
			return true;
		else
			return false;
	}

	public boolean isEmail(String email) {
		boolean flag = false;
		if (email
				.matches("^(?=[^@]{2})[a-z0-9A-Z]+([-|\\.][a-z0-9A-Z]+)*@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")) {
			flag = !flag;
		}
		return flag;
	}

	public boolean isDigit(String digit) {
		boolean flag = false;
		// The * lets an empty string pass, and a null argument throws.
		if (digit.matches("^[0-9]*$")) {
			flag = !flag;
		}
		return flag;
	}

	public boolean isDigit(String digit, int minLength, int maxLength) {
		boolean flag = false;
		if (digit.matches("^[0-9]*$") && digit.length() <= maxLength
				&& digit.length() >= minLength) {
			flag = !flag;
		}
		return flag;
	}

	public boolean isChineseWord(String chineseWord) {
		boolean flag = false;
		if (chineseWord.matches("^[\u4e00-\u9fa5]*$")) {
			flag = !flag;
		}
		return flag;
	}

	public boolean isChineseWord(String chineseWord, int minLength,
			int maxLength) {
		boolean flag = false;
		if (chineseWord.matches("^[\u4e00-\u9fa5]*$")
				&& chineseWord.length() <= maxLength
				&& chineseWord.length() >= minLength) {
			flag = !flag;
		}
		return flag;
	}

	public boolean isMixedWord(String english) {
		boolean flag = false;
		if (english.matches("^[A-Za-z\u4e00-\u9fa5]*$")) {
			flag = !flag;
		}
		return flag;
	}

	public boolean isMixedWord(String mixedWord, int minLength, int maxLength) {
		boolean flag = false;
		if (mixedWord.matches("^[A-Za-z\u4e00-\u9fa5]*$")
				&& mixedWord.length() <= maxLength
				&& mixedWord.length() >= minLength) {
			flag = !flag;
		}
		return flag;
	}

	public String checkStr(String str) {
		StringBuffer retStr = new StringBuffer("");
		// null or "" gives ""; otherwise only < and > are replaced, e.g. <b> becomes &ltb&gt.
		if (str != null && !str.equals("")) {
			for (int i = 0; i < str.length(); i++) {
				if (str.charAt(i) == '<') {
					retStr.append("&lt");
				} else if (str.charAt(i) == '>') {
					retStr.append("&gt");
				} else
					retStr.append(str.charAt(i));
			}
		}
		return retStr.toString();
	}

	/**
	 * 执行指定操作前，校验该操作所需字段。
	 * 
	 * @param op
	 * @return
	 */
	protected boolean validate(String op) {
		// 前置校验，暂无内容
		return true;
	}

	/**
	 * 所有字段检查完毕后进行联合检查。
	 * 
	 * @return
	 */
	protected boolean validate() {
		// 联合校验，暂无内容
		return true;
	}
}

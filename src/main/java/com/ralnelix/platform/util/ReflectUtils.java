/*
 * Reads and writes JavaBean properties through reflection, building "get"/"set" method names from
 * a property name and converting values between common types. The String overload of setter parses
 * text by the target type's simple name, then hands the result to the Object overload. That
 * overload passes the value through tranferValueType, which delegates BigDecimal input to
 * getBigDecimalValue, and then invokes the public setter. Failures are swallowed or logged at
 * debug level, so an unsettable property is left unchanged and getter yields null.
 */
package com.ralnelix.platform.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 通过反射配置属性值，可用于替代硬编码
 */
public class ReflectUtils {
	
    private static Logger logger = Logger.getLogger(ReflectUtils.class);
	
	/**
	 * 给obj属性attr赋值value,其类成员变量的类型为type
	 * @param obj 对象实例
	 * @param attr 类成员变量
	 * @param value 要赋的值
	 * @param type 类成员变量的类型
	 */
	public static void setter(Object obj, String attr, Object value, Class<?> type) {
		try {
			Object val = tranferValueType(value,type);
			String setterName = new StringBuilder("set").append(CommonUtils.upperFirstCharStrict(attr)).toString();
			// The setter is looked up by its exact parameter type, so type must match the declared
			// parameter, for example int.class for setX(int); invoke then unboxes the wrapper
			// value.
			Method met = obj.getClass().getMethod(setterName, type);
			met.invoke(obj, val);
		} catch (Exception e) {// 赋值失败时忽略
		}
	}
	
	/**
	 * 给obj属性attr赋值value,其类成员变量的类型为type
	 * @param obj 对象实例
	 * @param attr 类成员变量
	 * @param value 要赋的值
	 * @param type 类成员变量的类型
	 */
	public static void setter(Object obj, String attr, String value, Class<?> type) {
		try {
			Object val = null;
			// Dispatches on the simple name, so wrapper and primitive names are both accepted. A
			// type outside this list, such as BigDecimal, leaves val null, and null is then passed
			// on to the setter.
			String strType = type.getSimpleName();
			if (strType.equals("String"))
				val = value;
			else if (strType.equals("Integer") || strType.equals("int"))
				val = Integer.parseInt(value);
			else if (strType.equals("Double") || strType.equals("double"))
				val = Double.parseDouble(value);
			else if (strType.equals("Byte") || strType.equals("byte"))
				val = Byte.parseByte(value);
			else if (strType.equals("Short") || strType.equals("short"))
				val = Short.parseShort(value);
			else if (strType.equals("Boolean") || strType.equals("boolean")) {
				// Besides "true" in any case, "0" and "1" are accepted; any other text parses as
				// false.
				String b = value.trim();
				if (b.equals("0"))
					val = false;
				else if (b.equals("1"))
					val = true;
				else
					val = Boolean.parseBoolean(b);
			}
			else if (strType.equals("Long") || strType.equals("long"))
			    val = Long.parseLong(value);
			else if (strType.equals("Float") || strType.equals("float"))
				val = Float.parseFloat(value);
			else if (strType.equals("Date")) {
				// A 10-character value is read with the date-only pattern; any other length is
				// read with the date-and-time pattern.
				SimpleDateFormat sdf = new SimpleDateFormat(value.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss");
				val = sdf.parse(value);
			}
			// val is declared as Object, so this call resolves to the Object overload, which
			// converts the value and invokes the setter.
			setter(obj, attr, val, type);
		} catch (Exception e) {// NumberFormat错误 
			logger.debug(new StringBuilder("Fail to set attribute [").append(attr).append("] for object : ").
					append(obj.toString()).append(", NumberFormat Error!").toString(), e);
		}
	}
	
	/**
	 * 获得obj属性attr的值
	 * @param obj 对象实例
	 * @param attr 类成员变量
	 * @return 返回attr属性的值
	 */
	public static Object getter(Object obj, String attr) {
		Object objRet = null;
		try {
			String getterName = new StringBuilder("get").append(CommonUtils.upperFirstCharStrict(attr)).toString();
			// Only a public no-argument getter is found; a missing method or a failing call leaves
			// the result null.
			Method met = obj.getClass().getMethod(getterName);
			objRet = met.invoke(obj);
		} catch (Exception e) {// 属性名不一致 
		}
		return objRet;
	}
	
	/**
	 * 将value的值转化为type类型的值
	 * @param value 任意类型的值，如Integer,Date,String类型等
	 * @param type 目标类型，如Short,Long,BigDecimal等等
	 * @return 如果不涉及到转换,就会直接返回value本身
	 */
	public static Object tranferValueType(Object value, Class<?> type) {
		// The conversion is chosen by the runtime class of value, then by the target type; any
		// pair not handled below returns value unchanged. For example, the string "42" with type
		// Long yields 42L, while "abc" yields null.
		if (value == null || value.getClass().getName() == type.getName()) {// 类型相同,不需要转换
			return value;
		} else if (type == String.class) {// 其他类型转换到String
			return value.toString();
		} else if (value.getClass().getSimpleName().equals("String")) {// String转换到其他类型
			Object val = value;
			try {
				String strType = type.getSimpleName();
				// Targets are matched by simple name, so primitive types such as int fall through
				// and the string itself is returned.
				if (strType.equals("Integer"))
					val = Integer.parseInt((String)value);
				else if (strType.equals("Double"))
					val = Double.parseDouble((String)value);
				else if (strType.equals("Byte"))
					val = Byte.parseByte((String)value);
				else if (strType.equals("Short"))
					val = Short.parseShort((String)value);
				else if (strType.equals("Long"))
					val = Long.parseLong((String)value);
				else if (strType.equals("Float"))
					val = Float.parseFloat((String)value);
				else if (strType.equals("Date")) {
					SimpleDateFormat sdf = new SimpleDateFormat(((String)value).length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss");
					val = sdf.parse((String)value);
				}
			} catch (Exception e) {// NumberFormat错误 和 ParseException
				val = null;
				logger.debug("setter", e);
			}
			return val;
		} else if (value.getClass().getSimpleName().equals("Integer")) {// Integer转换到其他类型
			Object val = value;
			try {
				String strType = type.getSimpleName();
				if (strType.equals("Byte"))
					val = ((Integer) value).byteValue();
				else if (strType.equals("Short"))
					val = ((Integer) value).shortValue();
				else if (strType.equals("Boolean"))
					val = ((Integer) value).intValue() != 0;
			} catch (Exception e) {
				val = null;
				logger.debug("setter", e);
			}
			return val;
		} else if (value.getClass().getSimpleName().equals("BigDecimal")) {// BigDecimal转换为其他类型
			return getBigDecimalValue(value, type);
		}else if (value.getClass().getName().equals("java.util.Date")) {
			// The millisecond value is rewrapped for the JDBC types; a value that is already a
			// Timestamp fails the exact class-name test and is returned as it is.
			if(type.getName().equals("java.sql.Timestamp")){
				return new Timestamp(((Date) value).getTime());
			}else if(type.getName().equals("java.sql.Date")){
				return new java.sql.Date(((Date) value).getTime());
			}else{
				return value;
			}
		} else if(value.getClass().getSimpleName().equals("Long") && type.getSimpleName().equals("Integer")){
			return ((Long)value).intValue();
		} else {
			return value;
		}
	}
	
	/**
	 * Narrows with the standard xxxValue calls, which truncate fractions: 3.9 as Integer gives 3.
	 * Other targets get the BigDecimal back.
	 */
	public static Object getBigDecimalValue(Object bg, Class<?> type) {
		String strType = type.getSimpleName();
		if (strType.equals("Integer")) {
			return ((BigDecimal) bg).intValue();
		} else if (strType.equals("Double")) {
			return ((BigDecimal) bg).doubleValue();
		} else if (strType.equals("Byte")) {
			return ((BigDecimal) bg).byteValue();
		} else if (strType.equals("Short")) {
			return ((BigDecimal) bg).shortValue();
		} else if (strType.equals("Long")) {
			return ((BigDecimal) bg).longValue();
		} else if (strType.equals("Float")) {
			return ((BigDecimal) bg).floatValue();
		}
		return bg;
	}
	
	public static <T> List<T> createListOfType(Class<T> clazz) {
		return new ArrayList<T>();
	}
	
	/**
	 * 获得泛型类型
	 */
	public static Class<?> getListParameterType(Field f) {
		try {
			Type gType = f.getGenericType();
			if(!(gType instanceof ParameterizedType)) return null;
			ParameterizedType pType = (ParameterizedType) gType;
			Type rType = pType.getRawType();
			// Parses the type argument's toString, which reads "class a.b.C" for a plain class.
			// Interfaces, nested generics and wildcards yield null, as does a raw type whose name
			// does not end in List.
			if(!rType.toString().endsWith("List")) return null;
			Type[] tArgs = pType.getActualTypeArguments();
			String arg = tArgs[0].toString();
			String[] s = arg.split(" ");
			if(s.length != 2) return null;
			if(!s[0].equalsIgnoreCase("class")) return null;
			return Class.forName(s[1]);
		} catch (Exception e) {
		    logger.error("getListParameterType", e);
			return null;
		}
	}
	
}

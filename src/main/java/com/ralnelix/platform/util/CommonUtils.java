/*
 * Static helpers shared across the platform: name and filename string helpers, a rising time-based
 * id, HTML escaping of request parameters, ${...} substitution from request data, and
 * forward/redirect helpers. Escaped parameters are stored as a request attribute, and getParameter
 * reads them back. The forward and redirect helpers log errors instead of throwing. debugMode and
 * lastTime are static, so they apply to every caller in the JVM.
 */
package com.ralnelix.platform.util;

import com.ralnelix.platform.filter.FileUploadBase;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

import org.apache.log4j.Logger;

/**
 * 通用工具类
 */
public class CommonUtils {
	private static Logger logger = Logger.getLogger(CommonUtils.class);

	/** 保存已过滤参数的request属性名 */
	private static final String ESCAPED_PARAMETERS = "__escaped_parameters__";
	/** EL表达式 ${a} 或 ${a.b} */
	private static final Pattern EL_PATTERN = Pattern.compile("\\$\\{([\\w\\.]+)\\}");

	/**
	 * Read by TRACE; one setting applies to the whole JVM.
	 */
	private static boolean debugMode = false;
	/**
	 * The last value handed out by getTimeUniqueString, changed only inside that synchronized
	 * method.
	 */
	private static long lastTime = 0;

	public static void setDebugMode(boolean debugMode) {
		CommonUtils.debugMode = debugMode;
	}

	public static boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * 调试模式下输出信息
	 */
	public static void TRACE(String msg) {
		if (debugMode) {
			logger.info(msg);
		}
	}

	public static String lowerFirstChar(String str) {
		// Needs at least one character; an empty string makes substring(0, 1) throw.
		return str.substring(0, 1).toLowerCase() + str.substring(1);
	}

	/**
	 * 只把第一个字符转为大写，如 _city 仍为 _city
	 */
	public static String upperFirstCharStrict(String str) {
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	/**
	 * 取URL或路径中的文件名，如 /a/b.txt 为 b.txt
	 */
	public static String getFilename(String url) {
		// Both / and \ count as separators. With neither present, lastIndexOf gives -1 and +1
		// gives 0, so the whole string is returned; C:\a/b.txt gives b.txt.
		return url.substring(Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\')) + 1);
	}

	/**
	 * 取不含扩展名的文件名，如 /a/b.txt 为 b
	 */
	public static String getFilenameMain(String url) {
		String name = getFilename(url);
		int pos = name.lastIndexOf('.');
		// Searches only the bare name, so a dot in a directory name is ignored; ".cfg" gives an
		// empty main part.
		return pos >= 0 ? name.substring(0, pos) : name;
	}

	/**
	 * 取文件扩展名，如 /a/b.txt 为 txt
	 */
	public static String getFilenameExt(String url) {
		String name = getFilename(url);
		int pos = name.lastIndexOf('.');
		// No dot gives an empty extension; ".cfg" gives "cfg".
		return pos >= 0 ? name.substring(pos + 1) : "";
	}

	/**
	 * 由当前时间生成的唯一字符串，同一毫秒内的调用也各不相同
	 */
	public static synchronized String getTimeUniqueString() {
		// If the clock reads 1000 on three calls in a row, they return 1000, 1001 and 1002. A
		// later clock value of 1001 then yields 1003, so values keep rising even when the clock
		// stalls or steps back.
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return String.valueOf(lastTime);
	}

	public static int calcCharNumbers(String str, char ch) {
		int num = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == ch) {
				num++;
			}
		}
		return num;
	}

	/**
	 * 转换html特殊字符 &amp; &lt; &gt;
	 */
	public static String escape(String str) {
		// "&" must be replaced first; doing it after "<" would turn "&lt;" into "&amp;lt;".
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * 过滤请求参数中的特殊字符，过滤后的参数值保存在request属性中
	 */
	@SuppressWarnings("unchecked")
	public static void filterSpecialCharacters(HttpServletRequest req) {
		Map<String, String> escaped = new HashMap<String, String>();
		for (Map.Entry<String, String[]> item : ((Map<String, String[]>) req.getParameterMap()).entrySet()) {
			// Only the first value of a repeated parameter is kept.
			escaped.put(item.getKey(), escape(item.getValue()[0]));
		}
		// The request itself is not wrapped, so only callers using getParameter see escaped
		// values; request.getParameter still returns raw text.
		req.setAttribute(ESCAPED_PARAMETERS, escaped);
	}

	/**
	 * 取请求参数，已过滤的请求取过滤后的值
	 */
	@SuppressWarnings("unchecked")
	public static String getParameter(HttpServletRequest req, String name) {
		Map<String, String> escaped = (Map<String, String>) req.getAttribute(ESCAPED_PARAMETERS);
		// Once the map exists, a name that is not in it gives null, just like an absent parameter.
		return escaped == null ? req.getParameter(name) : escaped.get(name);
	}

	/**
	 * 把json数组转换为cls类型对象的列表
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> parseJSON2List(String json, Class<?> cls) {
		return (List<T>) JSONArray.toCollection(JSONArray.fromObject(json), cls);
	}

	/**
	 * 替换文本中的 ${a}（request属性a，否则参数a）及 ${a.b}（其属性b）
	 */
	public static String parseEL(String text, HttpServletRequest req) {
		Matcher m = EL_PATTERN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// For ${user.name}, the attribute user is read (or parameter user if there is no
			// attribute) and its name property is read through the getter. A null anywhere in the
			// chain stops the walk and inserts an empty string.
			String[] names = m.group(1).split("\\.");
			Object obj = req.getAttribute(names[0]);
			if (obj == null) {
				obj = getParameter(req, names[0]);
			}
			for (int i = 1; i < names.length && obj != null; i++) {
				obj = ReflectUtils.getter(obj, names[i]);
			}
			// quoteReplacement stops "$" and "\" in values from being read as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(obj == null ? "" : obj.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static void forward(String path, HttpServletRequest req, HttpServletResponse resp) {
		try {
			req.getRequestDispatcher(path).forward(req, resp);
		} catch (Exception e) {
			// Servlet and IO failures are only logged, so the caller continues as if the forward
			// happened.
			logger.error("forward", e);
		}
	}

	public static void redirect(String url, HttpServletResponse resp) {
		try {
			resp.sendRedirect(url);
		} catch (IOException e) {
			logger.error("redirect", e);
		}
	}

	/**
	 * 在顶层窗口中跳转
	 */
	public static void redirectTop(String url, HttpServletResponse resp) {
		resp.setContentType("text/html");
		resp.setCharacterEncoding(FileUploadBase.getEncoding());
		try {
			PrintWriter out = resp.getWriter();
			// Setting top.location moves the outermost window, where a plain redirect would load
			// inside the current frame.
			out.print("<html><body><script type=\"text/javascript\">top.location='" + url + "';</script></body></html>");
		} catch (IOException e) {
			logger.error("redirectTop", e);
		}
	}
}

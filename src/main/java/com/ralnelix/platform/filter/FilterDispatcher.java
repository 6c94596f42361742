/*
 * Routes requests whose servlet path ends in the configured extension to action classes described
 * in an XML file, and passes every other request down the filter chain. init reads that file once
 * into maps of constants, options, databases, global results, login rules, interceptors,
 * finalizers and actions, then sets up the default database connection and shared settings from
 * them. For each handled request, callAction splits the path into action and method names, builds
 * the action, injects forms, services and request parameters by reflection, runs interceptors and
 * the login check, and calls onInit, the method and onFinal. The returned string is resolved to a
 * result, which handleResult forwards, redirects, chains to another action or writes as text, JSON
 * or XML.
 */
package com.ralnelix.platform.filter;

import com.ralnelix.platform.controller.Action2;
import com.ralnelix.platform.controller.ActionBase;
import com.ralnelix.platform.controller.ActionInvocation;
import com.ralnelix.platform.controller.Form;
import com.ralnelix.platform.controller.ServiceBase;
import com.ralnelix.platform.db.DaoBase;
import com.ralnelix.platform.db.DbConnection;
import com.ralnelix.platform.db.DbConnectionFactory;
import com.ralnelix.platform.db.DbUtil;
import com.ralnelix.platform.interceptor.AbstractInterceptor;
import com.ralnelix.platform.util.CommonUtils;
import com.ralnelix.platform.util.ReflectUtils;
import com.ralnelix.platform.util.Resources;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FilterDispatcher implements Filter{	
	private static Logger logger=Logger.getLogger(FilterDispatcher.class);
	
	/**
	 * Loaded through Resources.getResourceAsFile in readStrutsConfig; if it cannot be read or
	 * parsed, every map stays empty except the default extension constant.
	 */
	private static final String CONFIG_FILE="xstruts.xml"; //配置文件名称

	//定义记录类型常量
	private static final String NODE_CONSTANT="constant";
	/**
	 * Tag and attribute names looked up in the configuration file; getElementsByTagName and
	 * getAttribute compare them case-sensitively, so the XML must use exactly these spellings.
	 */
	private static final String NODE_OPTION="option";
	private static final String NODE_DB="db";
	private static final String NODE_GLOBAL_RESULTS="global-results";
	private static final String NODE_LOGIN="login";
	private static final String NODE_ACTION="action";
	private static final String NODE_RESULT="result";
	private static final String NODE_INTERCEPTORS="interceptors";
	private static final String NODE_INTERCEPTOR="interceptor";
	private static final String NODE_FINALIZERS="finalizers";
	private static final String NODE_FINALIZER="finalizer";
	private static final String NODE_PARAM="param";
	private static final String ATTR_NAME="name";
	private static final String ATTR_VALUE="value";
	private static final String ATTR_TYPE="type";
	private static final String ATTR_CLASS="class";
	private static final String ATTR_ESCAPED="escaped";
	private static final String ATTR_ACTION_NAME="actionName";
	private static final String ATTR_FIELD_PREFIX="fieldprefix";
	private static final String ATTR_REQUIRED="required";
	private static final String ATTR_MODE="mode";
	private static final String ATTR_SESSIONNAME="sessionname";
	private static final String ATTR_VERSION="version";
	private static final String ATTR_EXTENSION="extension";
	/**
	 * Extension used when the file defines no extension constant, so paths such as
	 * /user_list.action are handled by default.
	 */
	private static final String VAL_ACTION="action";
	
	/**
	 * Separators for splitting a servlet path: for /admin/user_save.action the text after the last
	 * '/' is user_save.action, the text before its last '.' is user_save, and the last '_' splits
	 * that into action user and method save.
	 */
	private static final char CH_SEPT_URL='/';
	private static final char CH_SEPT_EXTENSION='.';
	private static final char CH_SEPT_ACTION_METHOD='_';
	
	
	/**
	 * Printed ahead of the body of xml-type results only.
	 */
	private static final String XML_DECLARATION="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	/**
	 * Public no-argument methods looked up with getMethod on every action class; if one is absent,
	 * NoSuchMethodException sends the action's error result.
	 */
	private static final String INIT_METHOD_NAME = "onInit";
	private static final String FINAL_METHOD_NAME = "onFinal";
	
	/**
	 * Global result names used when the requested action is unknown, the _ajax one for AJAX
	 * requests; they are looked up only in globalResults, so they must be declared under
	 * global-results.
	 */
	private static final String URLERROR="urlerror";
	private static final String URLERROR_AJAX="urlerror_ajax";
	
	/**
	 * Filled by readStrutsConfig during init and only read afterwards; keys are the name
	 * attributes, so a later element with the same name replaces an earlier one.
	 */
	private Map<String,String> constants=new HashMap<String,String>();
	private Map<String,String> options=new HashMap<String,String>();
	private Map<String,DbItem> dbs=new HashMap<String,DbItem>();
	/**
	 * Keeps its defaults when the file has no login element; otherwise each login element read
	 * updates it.
	 */
	private LoginItem login=new LoginItem();
	private Map<String, ResultItem> globalResults=new HashMap<String,ResultItem>();
	private Map<String, String> interceptors=new HashMap<String,String>();
	private Map<String, String> finalizers=new HashMap<String,String>();
	private Map<String,ActionItem> actions=new HashMap<String,ActionItem>();
	
	/**
	 * Caches keyed by simple class name: each service and DAO class is created once, on the first
	 * request that needs it, and the same instance is then given to every later request.
	 */
	private Map<String,ServiceBase> services=new HashMap<String, ServiceBase>();
	private Map<String,DaoBase> daos=new HashMap<String, DaoBase>();
	
	/**
	 * The flag lives in CommonUtils; readStrutsConfig switches it on when a constant named debug
	 * has the value true.
	 */
	public static void setDebugMode(boolean debugMode){
		CommonUtils.setDebugMode(debugMode);
	}
	public static boolean isDebugMode(){
		return CommonUtils.isDebugMode();
	}
	
	/**
	 * The order matters: setDbConnection and setOtherParameters read the constants, dbs and login
	 * values that readStrutsConfig has just filled.
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {
		readStrutsConfig();
		setDbConnection();
		setOtherParameters();
	}

	/**
	 * Requests handled here never continue down the chain; any exception from callAction is logged
	 * at debug level only and not rethrown.
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		logger.debug("Filter begin...");
		//扩展名与extension不一致的请求交给后续的过滤器或servlet处理
		if(!isActionExtension(((HttpServletRequest)request).getServletPath())){
			chain.doFilter(request, response);
			return;
		}
		try{
			HttpServletRequest req=(HttpServletRequest)request;
			HttpServletResponse resp=(HttpServletResponse)response;
			logger.debug("QueryString:"+req.getQueryString());
			logger.debug("RequestURI:"+req.getRequestURI());
			// Lists each posted parameter with all its values, only in debug mode; the cast relies
			// on the servlet parameter map holding String arrays.
			if(isDebugMode()){
				Map paras=req.getParameterMap();
				Set<Entry<String, Object>> items=paras.entrySet();
				Iterator<Entry<String, Object>> iter=items.iterator();
				String msg="-- Common parameters posted begin --\n";
				while(iter.hasNext()){
					Entry<String, Object> item=iter.next();
					msg+=item.getKey()+" = "+Arrays.toString((String[])item.getValue())+"\n";
				}
				msg+="-- Common parameters posted end --\n";
				logger.debug(msg);
			}
			//取得要调用的action名
			callAction(req.getServletPath(),req,resp);
		}catch(Exception e){
			logger.debug("Unexpected exception got!",e);
		}
		logger.debug("Filter end...");
	}

	@Override
	public void destroy() {
		
	}

	//读取xstruts.xml配置文件
	private void readStrutsConfig(){
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			//禁止加载外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder build = factory.newDocumentBuilder();
			Document doc = build.parse(Resources.getResourceAsFile(CONFIG_FILE));
						
			//读取所有constants
			NodeList nl=doc.getElementsByTagName(NODE_CONSTANT);
			for(int x=0;x<nl.getLength();x++){
				Element e=(Element)nl.item(x);
				String name=e.getAttribute(ATTR_NAME);
				String value=e.getAttribute(ATTR_VALUE);
				constants.put(name, value);
				//设置调试模式标志
				if(name.equals("debug") && value.equals("true")){
					setDebugMode(true);
				}
			}

			//读取所有options
			nl=doc.getElementsByTagName(NODE_OPTION);
			for(int x=0;x<nl.getLength();x++){
				Element e=(Element)nl.item(x);
				String name=e.getAttribute(ATTR_NAME);
				String value=e.getAttribute(ATTR_VALUE);
				options.put(name, value);
				logger.info("option: "+name+" -> "+value);
			}
			
			//读取所有db
			nl=doc.getElementsByTagName(NODE_DB);
			// Each db element becomes a DbItem keyed by its name; setDbConnection later uses only
			// the one named by the default_db constant.
			for(int x=0;x<nl.getLength();x++){
				Element e=(Element)nl.item(x);
				DbItem item=new DbItem();
				item.setName(e.getAttribute(ATTR_NAME));
				item.setCls(e.getAttribute(ATTR_CLASS));
				item.setFieldPrefix(e.getAttribute(ATTR_FIELD_PREFIX));
				//取数据库参数
				parseNameValueChildren(e,NODE_PARAM,item.getParameters());
				dbs.put(item.getName(), item);
			}
			
			//读取全局result
			logger.info("global-results: ");
			nl=doc.getElementsByTagName(NODE_GLOBAL_RESULTS);
			for(int x=0;x<nl.getLength();x++){
				Element e=(Element)nl.item(x);
				parseResultElement(e,globalResults);
			}
			
			//读取登录控制
			logger.info("login: ");
			// With several login elements the fields are overwritten by each one in turn, while
			// the exception prefixes accumulate because setExceptions appends.
			nl=doc.getElementsByTagName(NODE_LOGIN);
			for(int x=0;x<nl.getLength();x++){
				Element e=(Element)nl.item(x);
				login.setRequired(e.getAttribute(ATTR_REQUIRED));
				login.setMode(e.getAttribute(ATTR_MODE));
				// getAttribute returns an empty string for a missing attribute, so a login element
				// without sessionname replaces the default __user__ with an empty name.
				login.setSessionName(e.getAttribute(ATTR_SESSIONNAME));
				//login下面的参数
				HashMap<String, String> map=new HashMap<String, String>();
				parseNameValueChildren(e,NODE_PARAM,map);
				// Taken from param children named result, result_ajax and exception; a missing
				// param gives null, and the exception value is a comma-separated list of
				// action-name prefixes.
				login.setResult(map.get(LoginItem.PARA_RESULT));
				login.setResultAjax(map.get(LoginItem.PARA_RESULT_AJAX));
				login.setExceptions(map.get(LoginItem.PARA_EXCEPTION));
			}
			
			//读取interceptor
			logger.info("interceptors: ");
			nl=doc.getElementsByTagName(NODE_INTERCEPTORS);
			for(int x=0;x<nl.getLength();x++){
				Element e=(Element)nl.item(x);
				parseInterceptorElement(e,interceptors);
			}
			
			//读取finalizer
			logger.info("finalizers: ");
			nl=doc.getElementsByTagName(NODE_FINALIZERS);
			for(int x=0;x<nl.getLength();x++){
				Element e=(Element)nl.item(x);
				parseFinalizerElement(e,finalizers);
			}
			
			//读取所有action
			logger.info("actions: ");
			nl=doc.getElementsByTagName(NODE_ACTION);
			for(int x=0;x<nl.getLength();x++){
				Element e=(Element)nl.item(x);
				ActionItem ai=new ActionItem();
				ai.setName(e.getAttribute(ATTR_NAME));
				ai.setCls(e.getAttribute(ATTR_CLASS));
				// Escaping stays on unless the attribute is exactly false.
				ai.setEscaped(e.getAttribute(ATTR_ESCAPED));
				logger.info("action: "+ai.getName()+"|"+ai.getCls());
				//取该action的所有result子节点
				parseResultElement(e,ai.getResults());
				//取action下面的所有param
				parseNameValueChildren(e,NODE_PARAM,ai.getParameters());
				//取action下面的所有interceptor
				parseNameValueChildren(e,NODE_INTERCEPTOR,ai.getInterceptors());
				//取action下面的所有finalizer
				parseNameValueChildren(e,NODE_FINALIZER,ai.getFinalizers());
				actions.put(ai.getName(), ai);
			}
		} catch (ParserConfigurationException e) {
			logger.error("readStrutsConfig",e);
		} catch (SAXException e) {
			logger.error("readStrutsConfig",e);
		} catch (IOException e) {
			logger.error("readStrutsConfig",e);
		}
		//如无自定义扩展名，则使用老版本取值
		if(!constants.containsKey(ATTR_EXTENSION)){
			constants.put(ATTR_EXTENSION, VAL_ACTION);
		}
	}
	
	//取得目标模块
	private void callAction(String actionPath,HttpServletRequest req,HttpServletResponse resp){
		//判断是否AJAX调用
		String strAjax=req.getParameter("__ajax__");
		logger.debug("__cross_domain__: "+req.getParameter("__cross_domain__")+", __ajax__: "+strAjax+",XMLHttpRequest: "+req.getHeader("x-requested-with"));
		boolean bAjax;
		// A request counts as AJAX when it carries an x-requested-with header with any value, or
		// an __ajax__ parameter equal to yes in any letter case.
		if(req.getHeader("x-requested-with")!=null || (strAjax!=null && strAjax.equalsIgnoreCase("yes"))){
			bAjax=true;
		}else{
			bAjax=false;
		}
		//取action名、方法名与扩展名
		String reqName=actionPath.substring(actionPath.lastIndexOf(CH_SEPT_URL)+1);
		int pos=reqName.lastIndexOf(CH_SEPT_EXTENSION);
		String strActionMethod=pos>=0?reqName.substring(0, pos):reqName;
		pos=strActionMethod.lastIndexOf(CH_SEPT_ACTION_METHOD);
		String strAction=pos>=0?strActionMethod.substring(0, pos):strActionMethod;
		String strMethod=pos>=0?strActionMethod.substring(pos+1):"execute";
		logger.debug("ActionMethod: "+strActionMethod+", Action: "+strAction+", Method: "+strMethod);
		//只有扩展名与extension一致的才处理，否则跳过
		if(!isActionExtension(actionPath)){
			return;
		}
		// An unknown action goes to the global urlerror or urlerror_ajax result; if that is not
		// configured, handleResult only logs and nothing is written.
		if(!actions.containsKey(strAction)){
			logger.error("Invalid url! The action is not existed!");
			handleResult((bAjax?URLERROR_AJAX:URLERROR),req,resp);
			return;
		}
		try{
			//取得符合指定名称的action名
			ActionItem ai=actions.get(strAction);
			if(ai==null){
				logger.error("Failed to get an action with name: "+strAction+"!");
				handleResult((bAjax?URLERROR_AJAX:URLERROR),req,resp);
				return;
			}
			//过滤特殊字符
			if(ai.isEscaped()){
				CommonUtils.filterSpecialCharacters(req);
				req.setAttribute("__escaped__",true);
			}else{
				req.setAttribute("__escaped__",false);
			}
			Class<?> c=Class.forName(ai.getCls());
			// A version constant of exactly 1.0 stops the request without any output; any other or
			// missing value takes the Action2 path, and a class that is not an Action2 fails the
			// cast and is logged by the outer catch.
			if("1.0".equals(constants.get(ATTR_VERSION))){
				logger.debug("1.0版不被支持");
				return;
			}else{//2.0版
				// A new action instance is made per request, so its fields hold per-request data,
				// while the services injected into it come from the shared cache.
				Action2 action=(Action2)c.newInstance();
				//设置系统参数
				action.setSystemOptions(options);
				//设置相关请求对象
				action.setResponse(resp);
				action.setRequest(req);
				//注入属性
				injectProperty(action);
				//请求、响应均初始化之后再调用拦截器
				ActionInvocation invocation=new ActionInvocation(action,strActionMethod);
				//调用interceptors
				callInterceptors(ai,invocation,interceptors);
				//调用action自身的interceptors
				callInterceptors(ai,invocation,ai.getInterceptors());
				if(!invocation.isGoon()){
					logger.debug("Action is stopped by one of the interceptors");
					return;
				}
				//检测访问权限
				if(action.getSession().getAttribute(login.getSessionName())!=null || login.isAllowAccess(strActionMethod)){
					//取得其中的指定方法并执行
					try{
						Method met;
						//执行初始化方法
						met=c.getMethod(INIT_METHOD_NAME);
						met.invoke(action);
						//执行主方法
						met=c.getMethod(strMethod);
						String strResult=(String)met.invoke(action);							
						//执行finish方法
						met=c.getMethod(FINAL_METHOD_NAME);
						met.invoke(action);
						//处理返回结果
						if(strResult!=null){
							if(strResult.equals("json")){
								action.printJSON();
							}else{
								saveActionData(action);
								handleResult(ai,strResult,req,resp);
							}
						}
						//调用finalizer方法
						callFinalizers(ai,invocation,finalizers);
						//调用action自身的finalizer方法
						callFinalizers(ai,invocation,ai.getFinalizers());
					}catch(NoSuchMethodException e){
						logger.error("No such function in Action",e);
						handleResult(ai,"error",req,resp);
					}
				}else{
					//不允许访问的，返回到登录页面
					handleResult(ai,action.isAjax()?login.getResultAjax():login.getResult(),req,resp);
				}
			}
		}catch(Exception e){
			logger.error("未在具体模块捕获的异常！",e);
		}
	}
	//请求路径的扩展名是否与extension一致
	private boolean isActionExtension(String actionPath){
		String reqName=actionPath.substring(actionPath.lastIndexOf(CH_SEPT_URL)+1);
		return reqName.substring(reqName.lastIndexOf(CH_SEPT_EXTENSION)+1).equals(constants.get(ATTR_EXTENSION));
	}
	//读取指定节点下的result配置信息
	private void parseResultElement(Element elem,Map<String,ResultItem> mapResult){
		NodeList nlResult=elem.getElementsByTagName(NODE_RESULT);
		for(int x=0;x<nlResult.getLength();x++){
			Element e=(Element)nlResult.item(x);
			ResultItem ri=new ResultItem();
			if(!e.getAttribute(ATTR_NAME).equals("")){
				ri.setName(e.getAttribute(ATTR_NAME));
			}
			if(!e.getAttribute(ATTR_TYPE).equals("")){
				ri.setType(e.getAttribute(ATTR_TYPE));
			}else{//取默认result的类型
				String rt=constants.get("default_result_type");
				if(rt!=null){
					ri.setType(rt);
				}
			}
			Node firstChild=e.getFirstChild();
			ri.setValue(firstChild==null?"":firstChild.getNodeValue().trim());
			//取节点下面的子节点parameter
			parseNameValueChildren(e,NODE_PARAM,ri.getParameters());
			mapResult.put(ri.getName(), ri);
		}//end for
	}
	//取指定节点下的所有指定子节点信息
	private void parseNameValueChildren(Node node,String childrenTagName,Map<String,String> map){
		NodeList nlNode=node.getChildNodes();
		for(int x=0;x<nlNode.getLength();x++){
			Node n=nlNode.item(x);
			if(n.getNodeName().equals(childrenTagName)){
				NamedNodeMap nnm=n.getAttributes();
				Node firstChild=n.getFirstChild();
				map.put(nnm.getNamedItem(ATTR_NAME).getNodeValue(),firstChild==null?"":firstChild.getNodeValue());
				logger.info("param: "+nnm.getNamedItem(ATTR_NAME).getNodeValue()+" | "+(firstChild==null?"":firstChild.getNodeValue()));
			}
		}
	}
	//读取指定节点下的interceptor配置信息
	private void parseInterceptorElement(Element elem,Map<String,String> mapInterceptor){
		NodeList nlNode=elem.getElementsByTagName(NODE_INTERCEPTOR);
		for(int x=0;x<nlNode.getLength();x++){
			Element e=(Element)nlNode.item(x);
			mapInterceptor.put(e.getAttribute(ATTR_NAME),e.getAttribute(ATTR_CLASS));
		}
	}
	//读取指定节点下的finalizer配置信息
	private void parseFinalizerElement(Element elem,Map<String,String> mapFinalizer){
		NodeList nlNode=elem.getElementsByTagName(NODE_FINALIZER);
		for(int x=0;x<nlNode.getLength();x++){
			Element e=(Element)nlNode.item(x);
			mapFinalizer.put(e.getAttribute(ATTR_NAME),e.getAttribute(ATTR_CLASS));
		}
	}
	//执行所有interceptor
	private void callInterceptors(ActionItem ai,ActionInvocation invocation,Map<String,String> interceptors) throws ClassNotFoundException, InstantiationException, IllegalAccessException{
		Collection<String> classes=interceptors.values();
		Iterator<String> iter=classes.iterator();
		String strResult;
		//已被拦截的不再调用其余拦截器
		while(iter.hasNext() && invocation.isGoon()){
			String strCls=iter.next();
			Class<?> cls=Class.forName(strCls);
			AbstractInterceptor interceptor=(AbstractInterceptor)cls.newInstance();
			//先设置为不继续执行，由拦截器决定是否继续执行
			invocation.setNotGoon();
			//开始执行，返回结果并判断是否继续
			strResult=interceptor.intercept(invocation);
			if(!invocation.isGoon()){
				//被拦截后，根据返回的strResult取得对应的Result处理
				handleResult(ai,strResult,invocation.getAction().getRequest(),invocation.getAction().getResponse());
				break;
			}
		}
	}
	
	//执行所有finalizer
	private void callFinalizers(ActionItem ai,ActionInvocation invocation,Map<String,String> finalizers) throws ClassNotFoundException, InstantiationException, IllegalAccessException{
		callInterceptors(ai,invocation,finalizers);
	}
	
	//注入属性
	private synchronized void injectProperty(ActionBase action){
		try {
			ArrayList<Form> listFormBean=new ArrayList<Form>();
			//取类的属性，如为父类Form的子类，则注入相应属性
			Field[] f=action.getClass().getDeclaredFields();
			for(int i=0;i<f.length;i++){
				int mod=f[i].getModifiers(); 
				String strMo=Modifier.toString(mod);
				// Modifier.toString yields text such as private static final, so these substring
				// checks skip every static or final field.
				if(strMo.contains("static") || strMo.contains("final")){//跳过静态属性或静态常量
					continue;
				}
				Class<?> c=f[i].getType();
				if(Form.class.isAssignableFrom(c)){//生成formBean并注入
					Form formBean=(Form)c.newInstance();
					// Every form receives the value of the request parameter named action.
					formBean.setAction(action.getParameter("action"));
					ReflectUtils.setter(action,f[i].getName(),formBean, f[i].getType());
					action.getRequest().setAttribute(f[i].getName(), formBean);
					logger.debug("Request attribute ["+f[i].getName()+"] is set with form : "+formBean.toString());
					listFormBean.add(formBean);
				}else if(ServiceBase.class.isAssignableFrom(c)){//生成service并注入
					ServiceBase service=null;
					// DAO fields are set only when a service is first created; each DAO class is
					// also made once and shared by every service that declares it.
					if(!services.containsKey(c.getSimpleName())){
						service=(ServiceBase)c.newInstance();
						services.put(c.getSimpleName(), service);
						//取得service中的属性，如为父类Dao的子类，则注入相应属性
						Field[] fd=service.getClass().getDeclaredFields();
						// Unlike the action loop, this scan does not skip static or final fields.
						for(int j=0;j<fd.length;j++){
							Class<?> cls=fd[j].getType();
							if(DaoBase.class.isAssignableFrom(cls)){
								DaoBase dao=null;
								if(daos.containsKey(cls.getSimpleName())){
									dao=daos.get(cls.getSimpleName());
								}else{
									dao=(DaoBase)cls.newInstance();
									daos.put(cls.getSimpleName(), dao);
								}
								ReflectUtils.setter(service,fd[j].getName(), dao, fd[j].getType());			
							}
						}						
					}else{
						service=services.get(c.getSimpleName());
					}
					ReflectUtils.setter(action,f[i].getName(), service, f[i].getType());			
				}
			}
			//设置action自身的属性值
			setPropertyFromParameter(action,action);
			//设置formBean的属性值
			for(Form form:listFormBean){
				setPropertyFromParameter(form,action);
			}
			
		} catch (Exception e) {
			logger.error("injectProperty",e);
		}
	}
	
	//采用反射的方式把参数转换成相应的类型
	private void setPropertyFromParameter(Object obj,ActionBase action){
		Field[] f=obj.getClass().getDeclaredFields();
		if(obj instanceof Action2){
			Class<?> clazz=obj.getClass().getSuperclass();
			Field[] f2=clazz.getDeclaredFields();
			Field[] c=new Field[f.length+f2.length];
			System.arraycopy(f, 0, c, 0, f.length);
			System.arraycopy(f2, 0, c, f.length, f2.length);
			f=c;
		}
		for(int i=0;i<f.length;i++){
			int mod=f[i].getModifiers(); 
			String strMo=Modifier.toString(mod);
			if(strMo.contains("static") || strMo.contains("final")){//跳过静态属性或静态常量
				continue;
			}
			String propName=f[i].getName();
			String propValue=action.getParameter(propName);
			if(propValue==null){//如果指定参数不存在，则跳过
				continue;
			}
			Class<?> c=ReflectUtils.getListParameterType(f[i]);
			if(c!=null && Form.class.isAssignableFrom(c)){
				List<Form> list = CommonUtils.parseJSON2List(propValue,c);
				ReflectUtils.setter(obj,propName,list, f[i].getType());
			}else{
				ReflectUtils.setter(obj,propName,propValue, f[i].getType());
			}
		}
	}
	//在结果返回前把action的属性值保存在request中
	private void saveActionData(Action2 action){
		saveActionData(action,action.getClass());
	}
	private void saveActionData(Action2 action,Class<?> cls){
		//递归取上级action
		Class<?> sp=cls.getSuperclass();
		if(sp!=null && !sp.getSimpleName().equals("ActionBase") && !sp.getSimpleName().equals("Object")){
			saveActionData(action,sp);
		}
		Field[] f=cls.getDeclaredFields();
		for(int i=0;i<f.length;i++){
			int mod=f[i].getModifiers(); 
			String strMo=Modifier.toString(mod);
			if(strMo.contains("static") || strMo.contains("final")){//跳过静态属性或静态常量
				continue;
			}
			String fldName=f[i].getName();
			Object rs=ReflectUtils.getter(action,fldName);
			if(rs==null){
				continue;
			}
			action.getRequest().setAttribute(fldName,rs);
		}
	}
	//处理返回结果
	private void handleResult(ActionItem ai,String strResult,HttpServletRequest req,HttpServletResponse resp){
		if(strResult==null){
			return;
		}
		logger.debug("Result: "+strResult);
		ResultItem ri=ai.getResult(strResult);
		if(ri==null){
			ri=globalResults.get(strResult);
		}
		if(ri==null){
			logger.error("找不到result:"+strResult);
			return;
		}
		handleResult(ri,req,resp);
	}

	/**
	 * Global-only lookup, used where no action is configured.
	 */
	private void handleResult(String strResult,HttpServletRequest req,HttpServletResponse resp){
		if(strResult==null){
			return;
		}
		logger.debug("Result: "+strResult);
		ResultItem ri=globalResults.get(strResult);
		if(ri==null){
			logger.error("找不到result:"+strResult);
			return;
		}
		handleResult(ri,req,resp);
	}
	
	/**
	 * Resolves EL in the value, applies the result's params, then dispatches on type. Params
	 * become request attributes for forward and chain; for redirect types they are appended to the
	 * URL, using '&' when the raw value already contains '?': value /list.jsp?x=1 with params a=1
	 * and b=2 gives /list.jsp?x=1&a=1&b=2, the params in HashMap order.
	 */
	private void handleResult(ResultItem ri,HttpServletRequest req,HttpServletResponse resp){
		if(ri==null){
			return;
		}
		//处理返回中的参数信息
		String riValue=CommonUtils.parseEL(ri.getValue(), req);
		logger.debug("Result -> value:"+ri.getValue()+"=>"+riValue+", type: "+ri.getTypeStr());
		//取得参数信息
		Map<String,String> mapPara=handleResultPara(ri,req);
		//对forward、chain与其他不同处理，forward与chain参数由attribute处理，而其他则在URL后面以?或&串联
		if(mapPara!=null){
			if(ri.getType()==ResultItem.TYPE_FORWARD || ri.getType()==ResultItem.TYPE_CHAIN){
				//forward、chain方式转递参数为attribute
				Set<Entry<String,String>> items=mapPara.entrySet();
				Iterator<Entry<String,String>> iter=items.iterator();
				while(iter.hasNext()){
					Entry<String,String> item=iter.next();
					req.setAttribute(item.getKey(), item.getValue());
				}
			}else if(ri.getType()==ResultItem.TYPE_REDIRECT || ri.getType()==ResultItem.TYPE_REDIRECT_TOP){
				//redirect、redirect_top方式转递参数为URL
				String urlPara=ri.getValue().indexOf('?')>=0?"&":"?";
				Set<Entry<String,String>> items=mapPara.entrySet();
				Iterator<Entry<String,String>> iter=items.iterator();
				boolean first=true;
				while(iter.hasNext()){
					Entry<String,String> item=iter.next();
					urlPara+=(first?"":"&")+item.getKey()+"="+item.getValue();
					first=false;
				}
				riValue+=urlPara;
			}
		}
		//按指定类型跳转
		switch(ri.getType()){
		case ResultItem.TYPE_FORWARD:
			CommonUtils.forward(riValue, req, resp);
			break;
		case ResultItem.TYPE_REDIRECT:
			CommonUtils.redirect(riValue,resp);
			break;
		case ResultItem.TYPE_REDIRECT_TOP:
			CommonUtils.redirectTop(riValue,resp);
			break;
		case ResultItem.TYPE_CHAIN:
			// callAction treats the actionName param as a path, so it must carry the configured
			// extension.
			callAction(ri.getParameter(ATTR_ACTION_NAME),req,resp);
			break;
		case ResultItem.TYPE_PLAINTEXT:
		case ResultItem.TYPE_JSON:
			resp.setContentType("text/plain");
			//若options中定义了跨域请求的标志，则在response中做相应调整
			String strCrossDomain=options.get("force_cross_domain");
			if(strCrossDomain!=null && strCrossDomain.equalsIgnoreCase("yes")){
				resp.setHeader("Access-Control-Allow-Origin", req.getHeader("Origin"));
				resp.setHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS, DELETE");
				resp.setHeader("Access-Control-Max-Age", "0");
				resp.setHeader("Access-Control-Allow-Headers", "Origin, No-Cache, X-Requested-With, If-Modified-Since, Pragma, Last-Modified, "
						+ "Cache-Control, Expires, Content-Type, X-E4M-With,userId,token");
                resp.setHeader("XDomainRequestAllowed","1"); 
			}
		case ResultItem.TYPE_XML:
			// The encoding comes from FileUploadBase, which setOtherParameters sets from the
			// encoding constant when that constant exists.
			resp.setCharacterEncoding(FileUploadBase.getEncoding());
			try {
				PrintWriter out=resp.getWriter();
				//输出xml结果
				if(ri.getType()==ResultItem.TYPE_XML){
					resp.setContentType("text/xml");
					out.print(XML_DECLARATION);
				}
				out.print(riValue);
			} catch (IOException e) {
				logger.error("handleResult",e);
			}
			break;
		default:
			logger.error("未定义的result类型 ");
		}
	}
	//取得result指定的来自参数
	private Map<String,String> handleResultPara(ResultItem ri,HttpServletRequest req){
		if(ri.getParameters().size()<=0){
			return null;
		}
		Map<String,String> mapPara=new HashMap<String,String>();
		Set<Entry<String,String>> items=ri.getParameters().entrySet();
		Iterator<Entry<String,String>> iter=items.iterator();
		while(iter.hasNext()){
			Entry<String,String> item=iter.next();
			String orgValue=item.getValue();
			logger.info("result para org value: "+orgValue);
			Pattern p=Pattern.compile("\\$\\{[\\w\\.]+\\}");
			Matcher m=p.matcher(orgValue);
			String value="";
			while(m!=null && m.find()){
				String key=m.group();
				String val=CommonUtils.parseEL(key, req);
				logger.debug("result parameter: "+key+", val: "+val);
				value+="".equals(value)?"":"\n";
				value+=val;
			}
			mapPara.put(item.getKey(), "".equals(value)?orgValue:value);
		}
		return mapPara;
	}
	
	//设置数据库连接
	private void setDbConnection() {
		//无数据库定义则返回
		if(dbs.isEmpty()){
			return;
		}
		//取得默认连接名称
		String dbName=constants.get("default_db");
		//从db定义中查找默认db
		if(dbName!=null){
			DbItem db=dbs.get(dbName);
			try {
				Class<?> c=Class.forName(db.getCls());
				DbConnection conn=(DbConnection)c.newInstance();
				conn.setParameters(db.getParameters());
				//缓存数据库连接相关参数
				DbConnectionFactory.setConnection(conn);
				//在DbUtil上设置field prefix
				DbUtil.setFieldPrefix(db.getFieldPrefix());
			} catch (ClassNotFoundException e) {
				logger.error("setDbConnection",e);
			} catch (InstantiationException e) {
				logger.error("setDbConnection",e);
			} catch (IllegalAccessException e) {
				logger.error("setDbConnection",e);
			}
		}
	}
	
	//设置其他参数
	private void setOtherParameters(){
		//设置session名称信息
		Action2.setSessionNameUser(login.getSessionName());
		//设置charSet
		if(constants.get("encoding")!=null){
			FileUploadBase.setEncoding(constants.get("encoding"));
		}
	}
	
	
	//用于记录db配置的内部类
	protected class DbItem {
		/**
		 * Holds one db element; parseNameValueChildren fills the parameters map in place through
		 * getParameters.
		 */
		private String name="";
		private String cls="";
		private String fieldPrefix;//数据库字段前缀
		private Map<String,String> parameters=new HashMap<String,String>();
		public DbItem(){
			
		}
		public void setName(String name){
			this.name=name;
		}
		public String getName(){
			return name;
		}
		public void setCls(String cls){
			this.cls=cls;
		}
		public String getCls(){
			return cls;
		}
		public void setFieldPrefix(String fieldPrefix){
			this.fieldPrefix=fieldPrefix;
		}
		public String getFieldPrefix(){
			return fieldPrefix;
		}
		public void setParameter(String name,String value){
			parameters.put(name, value);
		}
		public String getParameter(String name){
			return parameters.get(name);
		}
		public Map<String,String> getParameters(){
			return parameters;
		}
	}
	//处理登录控制
	protected class LoginItem {
		//私有常量
		private static final int MODE_DENY=1;
		private static final int MODE_ALLOW=2;
		private static final String MODE_DENY_STR="deny";
		private static final String MODE_ALLOW_STR="allow";
		private static final String REQUIRED_TRUE_STR="true";
		private static final String REQUIRED_FALSE_STR="false";
		//登录信息
		private static final String DEFAULT_SESSION_NAME="__user__";
		//常量
		public static final String PARA_TARGET = "target";
		public static final String PARA_RESULT = "result";
		public static final String PARA_RESULT_AJAX = "result_ajax";
		public static final String PARA_EXCEPTION = "exception";
		//变量
		private boolean required=false;
		/**
		 * Defaults: login not required, deny mode, session name __user__. In deny mode only names
		 * starting with an exception prefix are open without login; in allow mode everything is
		 * open except those names.
		 */
		private int mode=MODE_DENY;
		private String sessionName=DEFAULT_SESSION_NAME;
		private String result="";
		private String resultAjax="";
		private List<String> exceptions=new ArrayList<String>();
		public LoginItem(){
		}
		public boolean isRequired() {
			return required;
		}
		public void setRequired(boolean required) {
			this.required = required;
		}
		/**
		 * Values other than true or false leave the flag unchanged, so a login element without a
		 * required attribute keeps the current setting.
		 */
		public void setRequired(String required) {
			if(required.equals(REQUIRED_TRUE_STR)){
				this.required = true;
			}else if(required.equals(REQUIRED_FALSE_STR)){
				this.required = false;
			}
		}
		public int getMode() {
			return mode;
		}
		public void setMode(int mode) {
			this.mode = mode;
		}
		public void setMode(String mode) {
			if(mode.equals(MODE_DENY_STR)){
				this.mode = MODE_DENY;
			}else if(mode.equals(MODE_ALLOW_STR)){
				this.mode = MODE_ALLOW;
			}
		}
		public String getSessionName() {
			return sessionName;
		}
		public void setSessionName(String sessionName) {
			this.sessionName = sessionName;
		}
		public String getResult() {
			return result;
		}
		public void setResult(String result) {
			this.result = result;
		}
		public String getResultAjax() {
			return resultAjax;
		}
		public void setResultAjax(String resultAjax) {
			this.resultAjax = resultAjax;
		}
		/**
		 * Appends trimmed entries rather than replacing them, so "user_login, public" adds the
		 * prefixes user_login and public; an empty entry, as from a leading comma, matches every
		 * name through startsWith.
		 */
		public void setExceptions(String exceptions) {
			String[] actionNames=exceptions==null?new String[0]:exceptions.split(",");
			for(String act:actionNames){
				this.exceptions.add(act.trim());
			}
		}
		/**
		 * Example in deny mode with prefix user_login: user_login_submit is allowed and order_list
		 * is refused. Matching is by prefix, so a prefix user would also open username_check.
		 */
		public boolean isAllowAccess(String actionName){
			if(!required){//未要求登录
				return true;
			}
			logger.debug("LoginAccess Mode: "+mode);
			if((mode==MODE_DENY && hasExceptionPrefixOf(actionName)) ||
			   (mode==MODE_ALLOW && !hasExceptionPrefixOf(actionName))){
				return true;
			}
			if(isDebugMode()){
				logger.info("Action '"+actionName+"' is not allowed to access without login.");
			}
			return false;
		}
		private boolean hasExceptionPrefixOf(String actionName){
			for(String prefix:exceptions){
				if(actionName.startsWith(prefix)){
					return true;
				}
			}
			return false;
		}
	}
	//用于记录action配置的内部类
	protected class ActionItem {
		private String name="";
		private String cls="";
		/**
		 * Escaping is on unless the action element sets escaped to false.
		 */
		private boolean escaped=true;
		private Map<String,ResultItem> results=new HashMap<String,ResultItem>();
		private Map<String,String> interceptors=new HashMap<String,String>();
		private Map<String,String> finalizers=new HashMap<String,String>();
		private Map<String,String> parameters=new HashMap<String,String>();
		public ActionItem(){
			
		}
		public void setName(String name){
			this.name=name;
		}
		public String getName(){
			return name;
		}
		public void setCls(String cls){
			this.cls=cls;
		}
		public String getCls(){
			return cls;
		}
		/**
		 * Only the exact string false turns escaping off; the log line uses name, so setName must
		 * run first, as in readStrutsConfig.
		 */
		public void setEscaped(String escaped){
			if(escaped.equals("false")){
				logger.debug(name+" : Action with no escape special characters.");
				this.escaped=false;
			}
		}
		public void setEscaped(boolean escaped){
			this.escaped=escaped;
		}
		public boolean isEscaped(){
			return escaped;
		}
		/**
		 * Null for an unknown name, which handleResult takes as the cue to search the global
		 * results.
		 */
		public ResultItem getResult(String name){
			return results.get(name);
		}
		public Map<String,ResultItem> getResults(){
			return results;
		}
		public void setInterceptor(String name,String value){
			interceptors.put(name, value);
		}
		public Map<String,String> getInterceptors(){
			return interceptors;
		}
		public void setFinalizer(String name,String value){
			finalizers.put(name, value);
		}
		public Map<String,String> getFinalizers(){
			return finalizers;
		}
		public void setParameter(String name,String value){
			parameters.put(name, value);
		}
		public String getParameter(String name){
			return parameters.get(name);
		}
		public Map<String,String> getParameters(){
			return parameters;
		}
	}
	//用于记录result配置的内部类
	protected class ResultItem {
		//定义常量
		public static final String DEFAULT_RESULT="success";
		/**
		 * Type codes tested in handleResult's switch; the matching strings below are the values
		 * accepted in a result's type attribute and in default_result_type.
		 */
		public static final int TYPE_FORWARD=1;
		public static final int TYPE_REDIRECT=2;
		public static final int TYPE_REDIRECT_TOP=3;
		public static final int TYPE_CHAIN=4;
		public static final int TYPE_PLAINTEXT=5;
		public static final int TYPE_JSON=6;
		public static final int TYPE_XML=7;
		public static final String TYPE_FORWARD_STR="forward";
		public static final String TYPE_REDIRECT_STR="redirect";
		public static final String TYPE_REDIRECT_TOP_STR="redirect_top";
		public static final String TYPE_CHAIN_STR="chain";
		public static final String TYPE_PLAINTEXT_STR="plaintext";
		public static final String TYPE_JSON_STR="json";
		public static final String TYPE_XML_STR="xml";
		//定义变量
		private String name=DEFAULT_RESULT;
		/**
		 * A new item forwards until setType is given a known type string.
		 */
		private int type=TYPE_FORWARD;
		private String value="";
		private Map<String,String> parameters=new HashMap<String,String>();
		public ResultItem(){
			
		}
		public void setName(String name){
			this.name=name;
		}
		public String getName(){
			return name;
		}
		/**
		 * An unknown string is only logged and leaves the type as it was.
		 */
		public void setType(String strType){
			if(strType.equals(TYPE_FORWARD_STR)){
				this.type = TYPE_FORWARD;
			}else if(strType.equals(TYPE_REDIRECT_STR)){
				this.type = TYPE_REDIRECT;
			}else if(strType.equals(TYPE_REDIRECT_TOP_STR)){
				this.type = TYPE_REDIRECT_TOP;
			}else if(strType.equals(TYPE_CHAIN_STR)){
				this.type = TYPE_CHAIN;
			}else if(strType.equals(TYPE_PLAINTEXT_STR)){
				this.type = TYPE_PLAINTEXT;
			}else if(strType.equals(TYPE_JSON_STR)){
				this.type = TYPE_JSON;
			}else if(strType.equals(TYPE_XML_STR)){
				this.type = TYPE_XML;
			}else{
				logger.error("Unknown result type!");
			}
		}
		public void setType(int type){
			this.type=type;
		}
		public int getType(){
			return type;
		}
		/**
		 * Returns an empty string for codes outside 1 to 7, which only setType(int) can store.
		 */
		public String getTypeStr(){
			switch(type){
			case TYPE_FORWARD:
				return TYPE_FORWARD_STR;
			case TYPE_REDIRECT:
				return TYPE_REDIRECT_STR;
			case TYPE_REDIRECT_TOP:
				return TYPE_REDIRECT_TOP_STR;
			case TYPE_CHAIN:
				return TYPE_CHAIN_STR;
			case TYPE_PLAINTEXT:
				return TYPE_PLAINTEXT_STR;
			case TYPE_JSON:
				return TYPE_JSON_STR;
			case TYPE_XML:
				return TYPE_XML_STR;
			default:
				return "";
			}
		}
		public void setValue(String value){
			this.value=value;
		}
		public String getValue(){
			return value;
		}
		public void setParameter(String name,String value){
			parameters.put(name,value);
		}
		public String getParameter(String name){
			return parameters.get(name);
		}
		public Map<String,String> getParameters(){
			return parameters;
		}
	}
	
}

/*
 * Runs SQL against connections obtained from DbConnectionFactory and turns the results into plain
 * values, two-column key/value pairs or PO objects filled by reflection. Every query and update
 * method gets its connection directly or through another overload, binds any parameter list
 * through setPreparedStatementValues, and in a finally block closes the result set, then the
 * statement, then the connection. Rows are mapped by createRsRowObject, which reads the static
 * fieldPrefix on every call. Cascade queries then run makeSubQuery for each main row to fill child
 * fields. The batch, insert and procedure methods switch auto-commit off and commit only after all
 * their statements have run.
 */
package com.ralnelix.platform.db;

import com.ralnelix.platform.common.KeyValue;
import com.ralnelix.platform.util.CommonUtils;
import com.ralnelix.platform.util.ReflectUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 描述： 数据库操作工具类
 */
public class DbUtil {
	private static Logger logger = Logger.getLogger(DbUtil.class);
	/**
	 * Static and mutable, so one value is shared by every mapping in the class loader;
	 * createRsRowObject prepends it to each attribute name when looking up a column.
	 */
	public static String fieldPrefix="";  //数据库字段名前缀
	//PO中不对应数据库表字段的属性，属性名以该字符串开头
	private static final String poNoneDbAttrPrefix = "_";
	//PO中对应从表列表（一对多）的属性，属性名以该字符串开头
	private static final String collectionFieldPrefix = "_list";
	
	/**
	 * 描述： 设置数据库表字段前缀
	 * @param String prefix 设定前缀
	 * @return void
	 */

	public static void setFieldPrefix(String prefix){
		// Takes effect for every later call to createRsRowObject, including calls already running
		// on other threads, so set it before any PO query runs.
		fieldPrefix = prefix;
	}
	/**
	 * 描述： 获取数据库表字段前缀
	 * @return String
	 */

	public static String getFieldPrefix(){
		return fieldPrefix;
	}
	/**
	 * 描述： 关闭数据库连接
	 * @param conn
	 * @return void
	 */

	public static void closeConnection(Connection conn){
		// Hands the connection back through DbConnectionFactory so every method releases
		// connections the same way in its finally block.
		DbConnectionFactory.closeConnection(conn);
	}
	/** 
	 * 描述：  关闭数据库会话 
	 * @param stmt
	 * @return void
	 */

	public static void closeStatement(Statement stmt){
		// A null statement is allowed because the finally blocks call this even when creation
		// failed. Close errors are only logged, so the connection close that follows still runs.
		if(stmt != null){
			try {
				stmt.close();
			} catch (Exception e) {
				logger.error("关闭连接声明失败! --> " + e.getMessage());
			}
		}
	}
	/** 
	 * 描述：  关闭结果集 
	 * @param rs
	 * @return void
	 */

	public static void closeResultSet(ResultSet rs){
		// Same contract as closeStatement: null is ignored and a close failure is logged rather
		// than thrown.
		if(rs != null){
			try {
				rs.close();
			} catch (Exception e) {
				logger.error("关闭结果集失败! --> " + e.getMessage());
			}
		}
	}
	
	/**
	 * 描述：判断查询记录是否存在
	 * @param strSql 查询语句
	 * @return boolean 记录是否存在
	 * @throws SQLException 
	 */
	public static boolean hasRecord(String strSql) throws SQLException{
		// Only the first rs.next() is checked, so the query may return many rows and only whether
		// at least one exists matters.
		boolean bRet = false;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = DbConnectionFactory.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(strSql);
			if(rs.next()){
				bRet = true;
			}
		} catch (SQLException e) {
			logger.error("hasRecord", e);
			throw e;
		} finally{
			closeResultSet(rs);
			closeStatement(stmt);
			// Runs on the error path too, after the SQLException has been logged and rethrown.
			closeConnection(conn);
		}
		return bRet;
	}
	/**
	 * 描述：判断查询记录是否存在
	 * @param strSql 查询语句
	 * @param listValue 参数
	 * @return boolean 记录是否存在
	 * @throws SQLException 
	 */
	public static boolean hasRecord(String strSql, List<Object> listValue) throws SQLException{
		boolean bRet = false;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = DbConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(strSql);
			// Placeholders are bound from index 1 in list order. A null list binds nothing, so the
			// SQL must then contain no '?'.
			setPreparedStatementValues(pstmt, listValue);
			rs = pstmt.executeQuery();
			if(rs.next()){
				bRet = true;
			}
		} catch (SQLException e) {
			logger.error("hasRecord", e);
			throw e;
		} finally{
			closeResultSet(rs);
			closeStatement(pstmt);
			closeConnection(conn);
		}
		return bRet;
	}	
	/**
	 * 描述：执行可以返回一个字段值查询
	 * @param strSql 查询语句
	 * @return 一个字段值
	 * @throws SQLException 
	 */
	public static Object executeScalar(String strSql) throws SQLException{
		// Returns column 1 of the first row. It is null both when there are no rows and when that
		// value is SQL NULL, so callers cannot tell the two apart.
		Object objRet = null;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = DbConnectionFactory.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(strSql);
			if(rs.next()){
				objRet = rs.getObject(1);
			}
		} catch (SQLException e) {
			logger.error("executeScalar", e);
			throw e;
		} finally{
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(conn);
		}
		return objRet;
		
	}
	/**
	 * 描述：执行可以返回一个字段值查询
	 * @param strSql 查询语句
	 * @param listValue 参数
	 * @return 一个字段值
	 * @throws SQLException 
	 */
	public static Object executeScalar(String strSql, List<Object> listValue) throws SQLException{
		Object objRet = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = DbConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(strSql);
			// The parameter list must hold one value per '?' in order; extra rows of the result
			// are ignored just as in the unparameterised overload.
			setPreparedStatementValues(pstmt, listValue);
			rs = pstmt.executeQuery();
			if(rs.next()){
				objRet = rs.getObject(1);
			}
		} catch (SQLException e) {
			logger.error("executeScalar", e);
			throw e;
		} finally{
			closeResultSet(rs);
			closeStatement(pstmt);
			closeConnection(conn);
		}
		return objRet;
		
	}	
	/**
	 * 描述：执行复杂查询, 产生PO对象列表
	 * @param strSql 查询语句
	 * @param pojoClass po对象class 
	 * @return 返回PO对象列表
	 * @throws SQLException
	 */
	public static <T> List<T> executeQuery(String strSql, Class<T> pojoClass) throws SQLException{
		List<T> listRet = null;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = DbConnectionFactory.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(strSql);
			// The list is created only once the query has succeeded, so a query with no rows
			// yields an empty list, while a failure throws instead of returning.
			listRet = new ArrayList<T>();
			while(rs.next()){ 
				@SuppressWarnings("unchecked")
				T obj = (T)createRsRowObject(rs, pojoClass); //创建主表结果集对应的PO对象
				listRet.add(obj);
			}
		} catch (SQLException e) {
			logger.error("executeQuery", e);
			throw e;
		} catch (InstantiationException e) {
			logger.error("executeQuery 通过反射实例化po失败!", e);
			throw new SQLException(e);
		} catch (IllegalAccessException e) {
			logger.error("executeQuery 通过反射实例化po失败!", e);
			throw new SQLException(e);
		} finally{
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(conn);
		}
		return listRet;
	}
	/**
	 * 描述：执行复杂参数查询, 产生PO对象列表
	 * @param strSql 查询语句
	 * @param listValue 参数
	 * @param pojoClass po对象class 
	 * @return 返回PO对象列表
	 * @throws SQLException
	 */
	public static <T> List<T> executeQuery(String strSql,List<Object> listValue, Class<T> pojoClass) throws SQLException{
		List<T> listRet = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = DbConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(strSql);
			// Same mapping as the plain overload; every row becomes a new instance of pojoClass
			// through createRsRowObject.
			setPreparedStatementValues(pstmt, listValue);
			rs = pstmt.executeQuery();
			listRet = new ArrayList<T>();
			while(rs.next()){ 
				@SuppressWarnings("unchecked")
				T obj = (T)createRsRowObject(rs, pojoClass); //创建主表结果集对应的PO对象
				listRet.add(obj);
			}
		} catch (SQLException e) {
			logger.error("executeQuery 通过反射实例化po失败!", e);
			throw e;
		} catch (InstantiationException e) {
			logger.error("executeQuery 通过反射实例化po失败!", e);
			throw new SQLException(e);
		} catch (IllegalAccessException e) {
			logger.error("executeQuery 通过反射实例化po失败!", e);
			throw new SQLException(e);
		} finally{
			closeResultSet(rs);
			closeStatement(pstmt);
			closeConnection(conn);
		}
		return listRet;
	}
	/**
	 * 描述：执行复杂查询, 产生PO对象列表.并且 级联查询
	 * @param strSql 主表查询语句
	 * @param strSubSql 从表级联查询语句
	 * @param pojoClass 主表po对象class
	 * @param subPojoClass 从表po对象class
	 * @return 返回PO对象列表
	 * @throws SQLException
	 */
	public static <T> List<T> executeCascadeQuery(String strSql,String strSubSql, Class<T> pojoClass, Class<?> subPojoClass)throws SQLException{
		// Wraps the single child SQL and class in one-element lists so both overloads share the
		// same loop.
		List<String> listSubSql = new ArrayList<String>();
		listSubSql.add(strSubSql);
		List<Class<?>> listSubPojoClass = new ArrayList<Class<?>>();
		listSubPojoClass.add(subPojoClass);
		return executeCascadeQuery(strSql,listSubSql,pojoClass,listSubPojoClass);
	}
	/**
	 * 描述：执行复杂查询, 产生PO对象列表.并且 级联查询
	 * @param strSql 主表查询语句
	 * @param listSubSql 从表级联查询语句列表
	 * @param pojoClass 主表po对象class
	 * @param listSubPojoClass 从表po对象class列表
	 * @return 返回PO对象列表
	 * @throws SQLException
	 */
	public static <T> List<T> executeCascadeQuery(String strSql,List<String> listSubSql, Class<T> pojoClass, List<Class<?>> listSubPojoClass)throws SQLException{
		List<T> listRet = null;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		// Child statements are tracked in a list so the finally block can close each one even if
		// preparing a later one fails.
		List<PreparedStatement> listPstmtSub = new ArrayList<PreparedStatement>();
		try {
			conn = DbConnectionFactory.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(strSql);
			// Each child SQL is prepared once before the main rows are read and reused for every
			// main row; makeSubQuery rebinds its first parameter each time.
			for(String strSubSql : listSubSql){
				listPstmtSub.add(conn.prepareStatement(strSubSql));
			}
			listRet = new ArrayList<T>();
			while(rs.next()){ 
				@SuppressWarnings("unchecked")
				T obj = (T)createRsRowObject(rs, pojoClass); //创建主表结果集对应的PO对象
				// listSubSql and listSubPojoClass are paired by index, so the class list must be
				// at least as long as the SQL list. Entry 0 of one goes with entry 0 of the other.
				for(int i=0; i<listPstmtSub.size(); i++){
					makeSubQuery(obj,pojoClass,listPstmtSub.get(i),listSubPojoClass.get(i));
				}
				listRet.add(obj);
			}
		} catch (SQLException e) {
			logger.error("executeCascadeQuery", e);
			throw e;
		} catch (InstantiationException e) {
			logger.error("executeCascadeQuery 通过反射实例化po失败!", e);
			throw new SQLException(e);
		} catch (IllegalAccessException e) {
			logger.error("executeCascadeQuery 通过反射实例化po失败!", e);
			throw new SQLException(e);
		} finally{
			closeResultSet(rs);
			// Child statements are closed after the main result set but before the main statement
			// and the connection.
			for(PreparedStatement pstmtSub : listPstmtSub){
				closeStatement(pstmtSub);
			}
			closeStatement(stmt);
			closeConnection(conn);
		}
		return listRet;
	}	
	/**
	 * 描述：执行复杂查询, 产生PO对象
	 * @param strSql 查询语句
	 * @param pojoClass po对象class 
	 * @return 返回PO对象
	 * @throws SQLException
	 */
	public static <T> T executeQuery4Pojo(String strSql, Class<T> pojoClass) throws SQLException{	
		// All rows are still mapped into objects; only the first is returned, and null when the
		// query returns nothing.
		List<T> list = executeQuery(strSql, pojoClass);
		T objRet = null;
		if(list != null && list.size() > 0){
			objRet = list.get(0);
		}
		return objRet;
	}
	/**
	 * 描述：执行复杂参数查询, 产生PO对象
	 * @param strSql 查询语句
	 * @param listValue 参数
	 * @param pojoClass po对象class 
	 * @return 返回PO对象
	 * @throws SQLException
	 */
	public static <T> T executeQuery4Pojo(String strSql,List<Object> listValue, Class<T> pojoClass) throws SQLException{
		// Parameterised form of the first-row lookup; returns null for an empty result.
		List<T> list = executeQuery(strSql, listValue, pojoClass);
		T objRet = null;
		if(list != null && list.size() > 0){
			objRet = list.get(0);
		}
		return objRet;
	}
	/**
	 * 描述：执行复杂查询, 产生PO对象,并且 级联查询
	 * @param strSql 主表查询语句
	 * @param strSubSql 从表级联查询语句
	 * @param pojoClass 主表po对象class
	 * @param subPojoClass 从表po对象class
	 * @return 返回PO对象
	 * @throws SQLException
	 */
	public static <T> T executeCascadeQuery4Pojo(String strSql,String strSubSql, Class<T> pojoClass, Class<?> subPojoClass) throws SQLException{
		// Runs the full cascade for every main row, including all child queries, then keeps only
		// the first object.
		List<T> list = executeCascadeQuery(strSql,strSubSql,pojoClass,subPojoClass);
		T objRet = null;
		if(list != null && list.size() > 0){
			objRet = list.get(0);
		}
		return objRet;
	}
	/**
	 * 描述：执行复杂查询, 产生PO对象,并且 级联查询
	 * @param strSql 主表查询语句
	 * @param listSubSql 从表级联查询语句列表
	 * @param pojoClass 主表po对象class
	 * @param listSubPojoClass 从表po对象class列表
	 * @return 返回PO对象
	 * @throws SQLException
	 */
	public static <T> T executeCascadeQuery4Pojo(String strSql,List<String> listSubSql, Class<T> pojoClass, List<Class<?>> listSubPojoClass) throws SQLException{
		// Same first-or-null rule applied to the multi-child cascade.
		List<T> list = executeCascadeQuery(strSql, listSubSql, pojoClass, listSubPojoClass);
		T objRet = null;
		if(list != null && list.size() > 0){
			objRet = list.get(0);
		}
		return objRet;
	}
	
	/**
	 * 描述：执行复杂查询, 产生键值对(String, String)
	 * @param strSql 查询语句
	 * @return 返回键值对(String, String) 列表
	 * @throws SQLException
	 */	
	public static List<KeyValue<String, String>> executeQuery4KeyValue(String strSql) throws SQLException{
		// Both columns are converted to String through ReflectUtils.tranferValueType.
		return executeQuery4KeyValue(strSql, String.class, String.class);
	}
	/**
	 * 描述：执行复杂查询, 产生键值对(T1, T2)
	 * @param strSql 查询语句
	 * @param simpleClass1 T1的class
	 * @param simpleClass2 T2的class
	 * @return 返回键值对(T1,T2) 列表
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	public static <T1, T2> List<KeyValue<T1, T2>> executeQuery4KeyValue(String strSql, Class<T1> simpleClass1, Class<T2> simpleClass2) throws SQLException {
		List<KeyValue<T1, T2>> listRet = null;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		try {
			conn = DbConnectionFactory.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(strSql);
			rsmd = rs.getMetaData();
			// When the column count is not exactly 2, nothing is read and the method returns null
			// rather than an empty list. A two-column query with no rows returns an empty list.
			if(rsmd.getColumnCount() == 2){ //必须是2列的结果集
				listRet = new ArrayList<KeyValue<T1, T2>>();
				while(rs.next()){ 
					// Column 1 becomes the key and column 2 the value, each converted to its
					// requested class before being paired.
					listRet.add(new KeyValue<T1, T2>(
							(T1)ReflectUtils.tranferValueType(rs.getObject(1), simpleClass1),
							(T2)ReflectUtils.tranferValueType(rs.getObject(2), simpleClass2)));
				}
			}else{
				logger.error("执行列表查询的列数须为2!");
			}
		} catch (SQLException e) {
			logger.error("executeQuery4KeyValue", e);
			throw e;
		} finally{
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(conn);
		}
		return listRet;
	}
	/**
	 * 描述：执行复杂查询, 产生键值对(String, String)
	 * @param strSql 查询语句
	 * @param listValue 参数
	 * @return 返回键值对(String, String) 列表
	 * @throws SQLException
	 */		
	public static List<KeyValue<String, String>> executeQuery4KeyValue(String strSql, List<Object> listValue) throws SQLException{
		// String/String form of the parameterised key/value query.
		return executeQuery4KeyValue(strSql, listValue, String.class, String.class);
	}
	/**
	 * 描述：执行复杂查询, 产生键值对(T1, T2)
	 * @param strSql 查询语句
	 * @param listValue 参数
	 * @param simpleClass1 T1的class
	 * @param simpleClass2 T2的class
	 * @return 返回键值对(T1,T2) 列表
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	public static <T1, T2> List<KeyValue<T1, T2>> executeQuery4KeyValue(String strSql, List<Object> listValue, Class<T1> simpleClass1, Class<T2> simpleClass2) throws SQLException {
		List<KeyValue<T1, T2>> listRet = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		try {
			conn = DbConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(strSql);
			setPreparedStatementValues(pstmt, listValue);
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			// The same two-column rule applies: any other column count returns null after a trace
			// message.
			if(rsmd.getColumnCount() == 2){ //必须是2列的结果集
				listRet = new ArrayList<KeyValue<T1, T2>>();
				while(rs.next()){ 
					listRet.add(new KeyValue<T1, T2>(
							(T1)ReflectUtils.tranferValueType(rs.getObject(1), simpleClass1),
							(T2)ReflectUtils.tranferValueType(rs.getObject(2), simpleClass2)));
				}
			}else{
				CommonUtils.TRACE("执行列表查询的列数须为2!");
			}
		} catch (SQLException e) {
			logger.error("executeQuery4KeyValue", e);
			throw e;
		} finally{	
			closeResultSet(rs);
			closeStatement(pstmt);
			closeConnection(conn);
		}
		return listRet;
	}
	/**
	 * 描述：执行复杂查询, 产生列值列表
	 * @param strSql 查询语句
	 * @param simpleClass class类型值，如 String Integer Long 等
	 * @return 返回 列值列表
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> executeQuery4Value(String strSql, Class<T> simpleClass) throws SQLException{
		List<T> listRet = null;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		try {
			conn = DbConnectionFactory.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(strSql);
			rsmd = rs.getMetaData();
			// Exactly one column is required. Otherwise null is returned, which differs from the
			// empty list returned for a one-column query with no rows.
			if(rsmd.getColumnCount() == 1){ //必须是1列的结果集
				listRet = new ArrayList<T>();
				while(rs.next()){ 
					// Each value is converted to simpleClass, for example a numeric column read as
					// Long when Long.class is passed.
					listRet.add((T)ReflectUtils.tranferValueType(rs.getObject(1), simpleClass));
				}
			}else{
				CommonUtils.TRACE("执行简单列表查询的列数须为1!");
			}
		} catch (SQLException e) {
			logger.error("executeQuery4Value", e);
			throw e;
		} finally{
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(conn);
		}
		return listRet;
	}

	/**
	 * 描述：执行复杂查询,  产生列值列表
	 * @param strSql 查询语句
	 * @param listValue 参数
	 * @param simpleClass class类型值，如 String Integer Long 等
	 * @return 返回 列值列表
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> executeQuery4Value(String strSql, List<Object> listValue, Class<T> simpleClass) throws SQLException{
		List<T> listRet = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		try {
			conn = DbConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(strSql);
			setPreparedStatementValues(pstmt, listValue);
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			if(rsmd.getColumnCount() == 1){ //必须是1列的结果集
				listRet = new ArrayList<T>();
				while(rs.next()){ 
					listRet.add((T)ReflectUtils.tranferValueType(rs.getObject(1), simpleClass));
				}
			}else{
				logger.error("执行简单列表查询的列数须为1!");
			}
		} catch (SQLException e) {
			logger.error("executeQuery4Value", e);
			throw e;
		} finally{
			closeResultSet(rs);
			closeStatement(pstmt);
			closeConnection(conn);
		}
		return listRet;
	}
	
	
	/**
	 * 描述：执行SQL更新语句 
	 * @param strSql 语句
	 * @return int 影响的条数
	 * @throws SQLException
	 */
	public static int executeUpdate(String strSql) throws SQLException{
		int iRet = 0;
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DbConnectionFactory.getConnection();
			stmt = conn.createStatement();
			// Runs under whatever auto-commit mode the connection already has; no commit or
			// rollback is issued here.
			iRet = stmt.executeUpdate(strSql);
		} catch (SQLException e) {
			logger.error("executeUpdate", e);
			throw e;
		} finally{
			closeStatement(stmt);
			closeConnection(conn);
		}
		return iRet;
	}
	
	/**
	 * 描述：执行SQL更新语句 
	 * @param strSql 语句
	 * @param listValue 参数
	 * @return int 影响的条数
	 * @throws SQLException 
	 */
	public static int executeUpdate(String strSql, List<Object> listValue) throws SQLException{
		int iRet = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DbConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(strSql);
			setPreparedStatementValues(pstmt, listValue);
			// Returns the driver's affected-row count for the single statement.
			iRet = pstmt.executeUpdate();
		} catch (SQLException e) {
			logger.error("executeUpdate", e);
			throw e;
		} finally{
			closeStatement(pstmt);
			closeConnection(conn);
		}
		return iRet;
	}
	/**
	 * 描述：执行批量SQL操作语句
	 * @param listSql 操作语句列表
	 * @return int[] 各操作影响的条数 列表
	 * @throws SQLException
	 */
	public static int[] executeBatchUpdate(List<String> listSql)throws SQLException{
		int[] arrRet = null;
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DbConnectionFactory.getConnection();
			//设置为非自动提交
			conn.setAutoCommit(false);
			// Auto-commit was switched off just above, so nothing added to the batch is visible
			// until the commit below.
			stmt = conn.createStatement();
			for(String strSql : listSql){
				stmt.addBatch(strSql); 
			}
			try{
				// The returned array holds one update count per SQL string, in the order the
				// strings were added.
				arrRet = stmt.executeBatch(); //每条sql语句执行后的影响记录数
				conn.commit(); //手动提交
			}catch (SQLException e) {
				// Rolling back undoes every statement of the batch, not only the failing one,
				// before the exception is logged and rethrown.
				conn.rollback(); //若有错，回滚语句
				throw e;
			}	
		} catch (SQLException e) {
			logger.error("executeBatchUpdate", e);
			throw e;
		} finally{
			closeStatement(stmt);
			closeConnection(conn);
		}
		return arrRet;
	}	
	
	/**
	 * 描述： 执行批量SQL操作语句     
	 * @param listSql 操作语句列表
	 * @param listListValue 各语句参数
	 * @return int[] 各操作影响的条数 列表
	 * @throws SQLException
	 */
	public static int[] executeBatchUpdate(List<String> listSql, List<List<Object>> listListValue)throws SQLException{
		// One result slot per SQL string, filled by index i in the order the statements are run.
		int[] arrRet = new int[listSql.size()];
		Connection conn = null;
		PreparedStatement pstmt = null;
		CallableStatement cstmt = null;
		ResultSet rs = null;
		try {
			conn = DbConnectionFactory.getConnection();
			//设置为非自动提交
			conn.setAutoCommit(false);
			// j moves only for statements that take parameters. For example, with [INSERT
			// ...(?,?), DELETE FROM t, {call p(?,?)}], listListValue holds two lists: entry 0 for
			// the INSERT and entry 1 for the call; the DELETE consumes none.
			int i=0, j=0;    //i为sql语句索引,j为参数索引
			for(String strSql : listSql){
				// A statement counts as a procedure call only when the string begins exactly with
				// "{call".
				if(strSql.startsWith("{call")){
					cstmt = conn.prepareCall(strSql);
					// The first '?' of the call is the VARCHAR out parameter, so the caller's
					// values are bound from index 2 and the list must hold one fewer value than
					// the call has placeholders.
					cstmt.registerOutParameter(1, Types.VARCHAR);
					setPreparedStatementValues(cstmt, listListValue.get(j++),2); //第一个?已绑定
					cstmt.execute();
					try{
						// The returned string is parsed as the count. A non-numeric string, or
						// null (which makes parseInt throw NumberFormatException), records -1.
						arrRet[i] = Integer.parseInt(cstmt.getString(1));
					}catch (NumberFormatException e) {
						arrRet[i] = -1; //返回值非数字
					}
				}else{
					pstmt = conn.prepareStatement(strSql);
					// Statements without '?' do not consume a parameter list, which keeps j
					// aligned with the statements that have placeholders.
					if(strSql.contains("?")){
						setPreparedStatementValues(pstmt, listListValue.get(j++));
					}
					try{
						// The match is case-sensitive and at the very start, so only text
						// beginning with uppercase SELECT is run as a query. Any other text goes
						// through executeUpdate.
						if(strSql.startsWith("SELECT")){//查询语句 取第一行第一列的值
							// -1 stays the result when the query returns no rows, when the value
							// is SQL NULL, or when it is not a Long.
							arrRet[i] = -1; 
							rs = pstmt.executeQuery();
							if (rs.next()){
								try{
									Object ret = rs.getObject(1);
									if(ret != null){ //NULL值时仍为-1
										// Only a Long first column is accepted. Any other type
										// raises ClassCastException, which is caught below and
										// leaves -1 with a trace warning.
										arrRet[i] = ((Long)ret).intValue();
									}
								}catch (ClassCastException e) {
									CommonUtils.TRACE("warning:批处理SELECT语句第一行第一列非int型\n");
								}
							}
						}else{
							arrRet[i] = pstmt.executeUpdate();
						}
					}catch (SQLException se) {
						// Rollback undoes every statement already run in this batch, including
						// earlier procedure calls, before resources are closed and the error
						// rethrown.
						conn.rollback(); //若有错，回滚语句
						closeResultSet(rs);
						closeStatement(pstmt);
						closeStatement(cstmt);
						closeConnection(conn);
						throw se;
					}
					// Each statement's resources are closed as soon as its result is recorded, so
					// the next iteration can reuse the same variables.
					closeResultSet(rs);
					closeStatement(pstmt);
				}
				// Releases the call statement after a procedure call, whichever branch ran.
				closeStatement(cstmt);
				i++;
			}
			// A single commit covers every statement, so all of them take effect together only if
			// none failed.
			conn.commit(); //手动提交
			return arrRet;
		} catch (SQLException e) {
			logger.error("executeBatchUpdate", e);
			throw e;
		} finally{
			closeResultSet(rs);
			closeStatement(pstmt);
			closeStatement(cstmt);
			closeConnection(conn);
		}
	}
	/**
	 * 描述：  执行插入语句，返回插入记录的编号
	 * @param strSql 操作语句
	 * @param listValue 参数
	 * @return int 该记录的编号 
	 * @throws SQLException
	 */
	public static int executeInsert(String strSql, List<Object> listValue) throws SQLException{
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Object objRet = null;
		try {
			conn = DbConnectionFactory.getConnection();
			//设置为非自动提交
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(strSql);
			setPreparedStatementValues(pstmt, listValue);
			pstmt.executeUpdate();
			// The insert statement is closed before the variable is reused, while the connection
			// stays open for the next query.
			closeStatement(pstmt);
			
			// LAST_INSERT_ID() in MySQL-compatible databases reports the id generated on the same
			// connection, which is why it runs on the connection that did the insert, before
			// commit and close.
			pstmt = conn.prepareStatement("SELECT last_insert_id()");
			rs = pstmt.executeQuery();
			if(rs.next()){
				objRet = rs.getObject(1);
			}
			conn.commit(); //手动提交
		} catch (SQLException e) {
			logger.error("executeInsert", e);
			throw e;
		} finally{
			closeResultSet(rs);
			closeStatement(pstmt);
			closeConnection(conn);
		}
		// The generated key is read as a Number (BigInteger from MariaDB and MySQL) and narrowed to int; 0 means no row came back.
		return (objRet != null ? ((Number)objRet).intValue() : 0);
	}
	/**
	 * 描述： 带返回值的存储过程调用
	 * @param strProcedure 存储过程名称及参数
	 * @param listValue 参数，?个数需要减一(第一个?为返回值)
	 * @return String 存储过程的返回值（字符串）
	 * @throws SQLException
	 */
	public static String executeProcedure(String strProcedure, List<Object> listValue) throws SQLException{
		// Counts every '?' in the procedure text, including one inside a quoted literal, since
		// calcCharNumbers is given the raw string.
		int qNum = CommonUtils.calcCharNumbers(strProcedure, '?');
		// With no values the procedure may have only the out placeholder, e.g. "p_next(?)". Any
		// mismatch returns "" without touching the database.
		if(listValue == null && qNum != 1){
			CommonUtils.TRACE("listValue不能为空");
			return "";
		}
		// Example: "p_add(?,?,?)" with two values gives qNum 3 = 2 + 1, so it runs; three values
		// would return "".
		if(listValue != null && qNum != listValue.size()+1){
			CommonUtils.TRACE("调用存储过程的参数中 “?” 个数应为输入参数的个数加1");
			return "";
		}
		Connection conn = null;
		CallableStatement cstmt = null;
		String strRet = null;
		try {
			conn = DbConnectionFactory.getConnection();
			//设置为非自动提交
			conn.setAutoCommit(false);		
			// Wrapping in the JDBC "{call ...}" escape lets callers pass only the procedure name
			// and its argument list.
			String strSql = "{call "+strProcedure+"}";
			cstmt = conn.prepareCall(strSql);
			cstmt.registerOutParameter(1, Types.VARCHAR); 
			// Input values start at index 2 because index 1 is the registered VARCHAR out
			// parameter.
			setPreparedStatementValues(cstmt, listValue,2);   //第一个?已绑定
			cstmt.execute();
			// The out value is read before commit; it may be null if the procedure left it unset.
			strRet = cstmt.getString(1);
			conn.commit(); //手动提交
		} catch (SQLException e) {
			logger.error("executeProcedure",e);
			throw e;
		} finally{
			closeStatement(cstmt);
			closeConnection(conn);
		}
		return strRet;		
	}
	/**
	 * 描述： 纯存储过程调用
	 * @param strProcedure 存储过程名称及参数
	 * @param listValue 参数，?个数应等于参数个数
	 * @return void
	 * @throws SQLException
	 */
	public static void executePureProcedure(String strProcedure, List<Object> listValue) throws SQLException{
		int qNum = CommonUtils.calcCharNumbers(strProcedure, '?');
		// With a null list the count check is skipped and the call runs with no bound values. A
		// mismatch only logs at debug level and returns without executing.
		if(listValue != null && qNum != listValue.size()){
			logger.debug("调用存储过程的参数中 “?” 个数应等于输入参数的个数");
			return;
		}
		
		Connection conn = null;
		CallableStatement cstmt = null;
		try {
			conn = DbConnectionFactory.getConnection();
			//设置为非自动提交
			conn.setAutoCommit(false);		
			String strSql = "{call "+strProcedure+"}";
			cstmt = conn.prepareCall(strSql);
			// Inputs bind from index 1 since this form registers no out parameter.
			setPreparedStatementValues(cstmt, listValue);
			cstmt.execute();
			conn.commit(); //手动提交
		} catch (SQLException e) {
			logger.error("executePureProcedure",e);
			throw e;
		} finally{
			closeStatement(cstmt);
			closeConnection(conn);
		}
	}
	
	/**
	 * 描述： 将预处理语句中的?占位符 与参数listValue 绑定
	 * @param pstmt 预处理语句
	 * @param listValue 参数值
	 * @return void
	 * @throws SQLException
	 */
	private static void setPreparedStatementValues(PreparedStatement pstmt, List<Object> listValue)throws SQLException{
		// Offset 1 maps list element 0 to the first placeholder.
		setPreparedStatementValues(pstmt, listValue, 1);
	}
	private static void setPreparedStatementValues(PreparedStatement pstmt, List<Object> listValue, int offset)throws SQLException{
		// A null statement or list binds nothing and returns silently.
		if(pstmt == null || listValue == null){
			return;
		}
		for(int i=0; i<listValue.size(); i++){
			// Element i goes to placeholder i + offset. With offset 2, element 0 binds to
			// placeholder 2 and element 1 to placeholder 3.
			Object obj = listValue.get(i);
			if(obj == null){
				// A null value is bound through setObject with no SQL type, leaving it to the
				// driver to accept an untyped null.
				pstmt.setObject(i+offset, null);
				continue;
			}
			// Setter choice goes by simple class name, so any class whose simple name matches one
			// below, whatever its package, takes that branch and is cast accordingly.
			String strType = obj.getClass().getSimpleName();   //属性类型
			String strFullType = obj.getClass().getName(); //带包名的属性类型
			if(strType.equals("String")){
				pstmt.setString(i+offset, (String)obj);
			}else if(strType.equals("Integer")){
				pstmt.setInt(i+offset, (Integer)obj);
			}else if(strType.equals("Double")){
				pstmt.setDouble(i+offset, (Double)obj);
			}else if(strType.equals("Date")){
				//若属性为Date型，获取type带包名类型，若为sql.Date型，则数据库字段为Date型，否则当datetime处理
				if(strFullType.equals("java.sql.Date")){
					pstmt.setDate(i+offset, (Date)obj);
				}else{
					// A java.util.Date keeps its time of day by converting its milliseconds into a
					// Timestamp.
					pstmt.setTimestamp(i+offset, new Timestamp(((java.util.Date)obj).getTime()));
				}
			}else if(strType.equals("Timestamp")){
				pstmt.setTimestamp(i+offset, (Timestamp)obj);
			}else if(strType.equals("Byte")){
				pstmt.setByte(i+offset, (Byte)obj);
			}else if(strType.equals("Short")){
				pstmt.setShort(i+offset, (Short)obj);
			}else if(strType.equals("Long")){
				pstmt.setLong(i+offset, (Long)obj);
			}else if(strType.equals("Float")){
				pstmt.setFloat(i+offset, (Float)obj);
			}else if(strType.equals("BigDecimal")){
				pstmt.setBigDecimal(i+offset, (BigDecimal)obj);
			}else if(strType.equals("Boolean")){
				pstmt.setBoolean(i+offset, (Boolean)obj);
			}else{
				// Types not listed, such as Character or java.sql.Time, are left to the driver's
				// setObject mapping.
				pstmt.setObject(i+offset, obj);
			}
		}
		
	}

	/**
	 * 描述：  根据查询结果集生成PO对象
	 * @param rs 数据库结果集
	 * @param pojoClass po对象类
	 * @return Object 生成的PO对象
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 */
	private static Object createRsRowObject(ResultSet rs, Class<?> pojoClass) throws InstantiationException, IllegalAccessException{
		// Class.newInstance needs an accessible no-argument constructor; otherwise
		// InstantiationException or IllegalAccessException propagates to the caller, which wraps
		// it.
		Object obj = pojoClass.newInstance(); //通过反射实例化po类
		Field[] fields = pojoClass.getDeclaredFields();
		for(int i=0; i<fields.length; i++){
			int mod = fields[i].getModifiers();
			String strMo = Modifier.toString(mod);
			// Checks the modifier text, so any static or final field is never filled from the
			// result set.
			if(strMo.contains("static") || strMo.contains("final")){ //若属性包含static或final,则不作处理
				continue;
			}
			String attrName = fields[i].getName();
			// Fields starting with "_" are skipped here, which also covers the "_list" child-list
			// fields that makeSubQuery fills.
			if(attrName.startsWith(poNoneDbAttrPrefix)){ //不处理PO中不对应数据库表字段的属性
				continue;
			}
			//拼接属性在数据库中对应的字段名
			String fieldName = getFieldPrefix()+attrName;
			try{
				// The column label is prefix plus field name in upper case. With prefix "t_" and
				// field "userName" the lookup is "T_USERNAME".
				Object val = rs.getObject(fieldName.toUpperCase());
				// The declared field type is passed so ReflectUtils.setter can convert the raw
				// column value to it.
				ReflectUtils.setter(obj, attrName, val, fields[i].getType());	
			}catch(SQLException e){
				//结果集中不存在该属性对应的字段，不作处理
				CommonUtils.TRACE("Po["+pojoClass.getSimpleName()+"]中存在非数据库字段属性: "+fieldName);
			}
		}
		// Fields whose columns were missing keep whatever value the no-argument constructor gave
		// them.
		return obj;
	}
	
	/**
	 * 描述：  为PO对象填充从表数据（级联查询）
	 * @param obj 主表po对象
	 * @param pojoClass po对象类
	 * @param pstmtSub 从表sql语句
	 * @param subPojoClass  从表po对象类
	 * @return void
	 * @throws SQLException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 */
	private static void makeSubQuery(Object obj, Class<?> pojoClass, PreparedStatement pstmtSub, Class<?> subPojoClass) throws SQLException, InstantiationException, IllegalAccessException{
		// The child query's first parameter is bound to the main object's "id", which must be a
		// non-null Integer for the cast and setInt to succeed.
		ResultSet rsSub = null; 
		//根据查询从表的参数值 , 获取结果集
		pstmtSub.setInt(1, (Integer)ReflectUtils.getter(obj, "id"));
		rsSub = pstmtSub.executeQuery();
		// Child fields are found by scanning the main class's own declared fields, matched by name
		// against the child class's simple name.
		Field[] fields = pojoClass.getDeclaredFields();
		for(int i=0; i<fields.length; i++){
			String attrName = fields[i].getName();
			// For child class City the one-to-one prefix is "_city". "_listCity" does not start
			// with "_city", so list fields never take this branch.
			if(attrName.startsWith(poNoneDbAttrPrefix+CommonUtils.lowerFirstChar(subPojoClass.getSimpleName()))){
				//含子表（一对一时）字段属性,如： _city
				if(rsSub.next()){  //当从表记录存在时，进行从表查询
					// Only the first child row is used for a one-to-one field; when there are no
					// rows the field is left unset.
					Object objSub = createRsRowObject(rsSub, subPojoClass); //创建从表结果集对应的PO对象
					ReflectUtils.setter(obj, attrName, objSub, subPojoClass);
				}
			}else if(attrName.startsWith(collectionFieldPrefix+subPojoClass.getSimpleName())){
				//含子表（一对多时）字段属性,如： _listCity
				List<Object> listSub = ReflectUtils.createListOfType((Class)subPojoClass);
				// All fields share one cursor, so rows already read by an earlier matching field
				// are not seen by a later one.
				while (rsSub.next()) {
					Object objSub = createRsRowObject(rsSub, subPojoClass); //创建从表结果集对应的PO对象
					listSub.add(objSub);
				}
				// An empty child result leaves the list field at its prior value instead of
				// setting an empty list.
				if(!listSub.isEmpty()){
					ReflectUtils.setter(obj, attrName, listSub, fields[i].getType()); 
				}
			}
		}
		// Only the child result set is closed here; the prepared child statement stays open for
		// the next main row and is closed by executeCascadeQuery.
		rsSub.close();		
	}		
}

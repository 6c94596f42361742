/*
 * Single-letter codes for status and flag columns. Several names share "Y" or "N", so a stored
 * value cannot show which constant was meant.
 */
package com.ralnelix.platform.db;

public class DbConstants {
	public static final String STATUS_YES = "Y";
	public static final String STATUS_NO = "N";
	public static final String STATUS_ENABLED = "Y";
	public static final String STATUS_DISABLED = "N";
	public static final String STATUS_WAIT = "W";
	public static final String FLAG_TRUE = "Y";
	public static final String FLAG_FALSE = "N";
	public static final String FLAG_YES = "Y";
	public static final String FLAG_NO = "N";
	public static final int INVALID_ID = 0;

}

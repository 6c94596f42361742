/*
 * Holds paging state for one query result: the 1-based current page, the page size, the total
 * record count and the records of the current page. Callers pass the total to setRecordNum after
 * counting; that derives the page count and pulls the current page back into range. getPageOffset
 * then gives the first row to fetch, and the next and previous helpers stay within 1 to the page
 * count.
 */
package com.ralnelix.platform.controller;

import java.util.List;

public class PageSupport<T> {
	public static final int COMMON_PAGE_SIZE = 20;
	public static final int SMALL_PAGE_SIZE = 10;
	public static final int LARGE_PAGE_SIZE = 50;
	public static final int TINY_PAGE_SIZE = 5;

	public static final int DEFAULT_PAGE_SIZE = COMMON_PAGE_SIZE;

	private int page = 1;
	private int pageSize = DEFAULT_PAGE_SIZE;
	private int recordNum = 0;
	private List<T> records;

	/**
	 * A page number of zero or less falls back to 1; the other constructors chain here, so the
	 * rule holds for all of them.
	 */
	public PageSupport(int page) {
		if (page > 0) {
			this.page = page;
		} else {
			this.page = 1;
		}
	}

	public PageSupport(int page, int pageSize) {
		this(page);
		// A page size of zero or less is ignored, so the default of 20 stays.
		if (pageSize > 0) {
			this.pageSize = pageSize;
		}
	}

	public PageSupport(int page, int pageSize, int recordNum) {
		this(page, pageSize);
		if (recordNum >= 0) {
			this.recordNum = recordNum;
		}
	}

	public boolean hasNextPage() {
		if (page < getPageNum()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasPrevPage() {
		if (page > 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * At either end this returns the current page, so the result never leaves 1 to the page count.
	 */
	public int getNextPage() {
		return hasNextPage() ? page + 1 : page;
	}

	public int getPrevPage() {
		return hasPrevPage() ? page - 1 : page;
	}

	public int getPage() {
		return page;
	}

	/**
	 * 计算分页起始记录位置
	 * 
	 * @return 返回分页的起始位置值
	 */
	public int getPageOffset() {
		// Zero-based row offset: page 3 with a size of 20 gives 40.
		return (page - 1) * pageSize;
	}

	/**
	 * 获取分页大小，缺省为 20
	 * 
	 * @return 分页大小，单位是记录数
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * 设置分页大小，缺省为 20
	 * 
	 * @param pageSize
	 *            分页大小，单位是记录数
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * 获取总页数
	 * 
	 * @return 返回总页数
	 */
	public int getPageNum() {
		if (pageSize <= 0) {
			return 0;
		}
		// Rounds up: 45 records at 20 per page leave a remainder of 5, so the result is 3 pages; 0
		// records give 0 pages.
		return recordNum % pageSize == 0 ? recordNum / pageSize
				: recordNum / pageSize + 1;
	}

	/**
	 * 获取总记录数
	 * 
	 * @return 返回总记录数
	 */
	public int getRecordNum() {
		return recordNum;
	}

	/**
	 * 设置总记录数，同时计算出页总数
	 * 
	 * @param recordNum
	 *            总记录数
	 */
	public void setRecordNum(int recordNum) {
		this.recordNum = recordNum;
		// If the total shrank below the current page, this moves to the last page: page 5 with 45
		// records at 20 per page becomes 3, and with 0 records it becomes 1, never 0.
		if (page > getPageNum() && page > 1) {
			page = Math.max(getPageNum(), 1);
		}
	}

	/**
	 * 获取当前页的记录集
	 * 
	 * @return 返回当前页的记录集
	 */
	public List<T> getRecords() {
		return records;
	}

	/**
	 * 设置当前页的记录集
	 * 
	 * @param records
	 *            当前页的记录集
	 */
	public void setRecords(List<T> records) {
		this.records = records;
	}

}

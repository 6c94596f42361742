/*
 * Checks PageSupport's page arithmetic and the HTML paging bar that ViewUtils.getPartedpageBar
 * builds, using a proxied request that supplies the context path.
 */
package com.ralnelix.platform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnelix.platform.controller.PageSupport;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class ViewUtilsTest {

	/**
	 * Every method of the proxy returns contextPath, so getContextPath yields it; a call whose
	 * return type is not String would fail the cast.
	 */
	private static HttpServletRequest request(final String contextPath) {
		return (HttpServletRequest) Proxy.newProxyInstance(ViewUtilsTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> contextPath);
	}

	@Test
	public void pageArithmetic() {
		// 35 records at 10 per page round up to 4 pages, and page 2 starts at offset (2-1)*10 =
		// 10.
		PageSupport<String> ps = new PageSupport<String>(2, 10, 35);
		assertEquals(4, ps.getPageNum());
		assertEquals(10, ps.getPageOffset());
		assertEquals(3, ps.getNextPage());
		assertEquals(1, ps.getPrevPage());
		// Page 5 is requested, but with 40 records at 10 per page it is expected to settle on the
		// last page, 4.
		ps = new PageSupport<String>(5, 10);
		ps.setRecordNum(40);
		assertEquals(4, ps.getPage());
		assertFalse(ps.hasNextPage());
		assertEquals(1, new PageSupport<String>(0, -1).getPage());
		assertEquals(PageSupport.DEFAULT_PAGE_SIZE, new PageSupport<String>(0, -1).getPageSize());
	}

	@Test
	public void pagingBar() {
		// 20 records at size 20 make a single page, so the bar is empty.
		assertEquals("", ViewUtils.getPartedpageBar(new PageSupport<String>(1, 20, 20), request("")));
		// 90 records at 20 per page give 5 pages; on page 1 there is no link back to page 1.
		String first = ViewUtils.getPartedpageBar(new PageSupport<String>(1, 20, 90), request(""));
		assertFalse(first.contains("toPage(1)"));
		assertTrue(first.contains("toPage(5)"));
		assertTrue(first.contains("src=\"/images/firstpage.gif\""));
		assertTrue(first.contains("doInputPage(5, this.parentNode.getElementsByTagName('input')[0])"));
		String middle = ViewUtils.getPartedpageBar(new PageSupport<String>(3, 20, 90), request("/app"));
		assertTrue(middle.contains("toPage(1)") && middle.contains("toPage(2)") && middle.contains("toPage(4)"));
		assertTrue(middle.contains("[3]") && middle.contains("共计:<span class='highlight'>90</span>条"));
		assertTrue(middle.contains("src=\"/app/images/nextpage.gif\""));
		// A context path with a trailing slash must not produce a double slash in image paths.
		String last = ViewUtils.getPartedpageBar(new PageSupport<String>(5, 20, 90), request("/app/"));
		assertFalse(last.contains("toPage(6)") || last.contains("/app//"));
		assertTrue(last.contains("<label title=\"下一页\">"));
	}
}

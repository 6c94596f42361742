/*
 * Builds the HTML pager bar for a PageSupport result and resolves the application context path
 * used in image URLs. The bar is first assembled with placeholders such as {cur_page}, {page_num}
 * and {context_path}. A regex pass then replaces each placeholder with values read from the
 * PageSupport and the request. Clickable items call the page's toPage and doInputPage JavaScript
 * functions.
 */
package com.ralnelix.platform.util;

import com.ralnelix.platform.controller.PageSupport;

import javax.servlet.http.HttpServletRequest;

/**
 * 视图方面采用的帮助信息类
 */
public class ViewUtils {

	/**
     * 返回部分过的分页信息条的html代码~
     * @param ps 分页信息类
     * @param request HttpServletRequest请求实例
     * 
     * @return 返回部分过的分页信息条
     */
    public static String getPartedpageBar(PageSupport<?> ps, HttpServletRequest request) {
    	// No bar is produced when there is no pager or all records fit on one page, for example 20
    	// records with a page size of 20.
    	if (ps == null || ps.getRecordNum() <= ps.getPageSize()) {
    		return "";
    	}
        StringBuffer sb = new StringBuffer();
        String str ;
        sb.append("\n<!-- 分页栏开始 -->\n");
        sb.append("<span class=\"left\"><b>页次:</b>");
        sb.append("&nbsp;&nbsp;第{hi_font}{cur_page}{/hi_font}页  / 共{hi_font}{page_num}{/hi_font}页");
        sb.append("&nbsp;&nbsp;每页{hi_font}{page_size}{/hi_font}条&nbsp;&nbsp;共计:{hi_font}{item_num}{/hi_font}条");
        sb.append("</span>\n");
        sb.append("<span class=\"right\">");
        
        int currentPage = ps.getPage();
        int pageNum = ps.getPageNum();
        
        // On the first page, the first and previous buttons render as plain images with no click
        // handler.
        if (currentPage == 1) {
	        sb.append("<label title=\"第一页\"><img src=\"{context_path}images/firstpage.gif\"/></label>");
        } else {
	        sb.append("<label style=\"cursor:pointer; \" onClick=\"javascript:toPage(1);\" title=\"第一页\">" +
	        		"<img src=\"{context_path}images/firstpage.gif\"" + 
	        		"onmouseover=\"this.src='{context_path}images/firstpage_hover.gif'\" onmouseout=\"this.src='{context_path}images/firstpage.gif'\" " + 
	        		"style=\"cursor:pointer; \"/></label>");
        }
        
        if (currentPage==1) 
        	sb.append("<label title=\"上一页\"><img src=\"{context_path}images/previousage.gif\"/></label> ");
        else
	        sb.append("<label style=\"cursor:pointer; \" onClick=\"javascript:toPage(" + ps.getPrevPage() + ");\" title=\"上一页\">"
				 		+ "<img src=\"{context_path}images/previousage.gif\""
			 			+ "onmouseover=\"this.src='{context_path}images/previousage_hover.gif'\""
						+ "onmouseout=\"this.src='{context_path}images/previousage.gif'\" style=\"cursor:pointer;\"/></label> ");
        
        // Next and last are active only when pageNum is positive and the current page is not the
        // last one.
        if (currentPage != pageNum && pageNum > 0) {
	        sb.append("<label style=\"cursor:pointer; \" onClick=\"javascript:toPage(" + ps.getNextPage() + ");\" title=\"下一页\">" +
	        		"<img src=\"{context_path}images/nextpage.gif\"" + 
	        		"onmouseover=\"this.src='{context_path}images/nextpage_hover.gif'\"onmouseout=\"this.src='{context_path}images/nextpage.gif'\" " + 
	        		"style=\"cursor:pointer;\"/></label> ");
        } else {
        	sb.append("<label title=\"下一页\"><img src=\"{context_path}images/nextpage.gif\"/></label>");
        }
        
        if (currentPage != pageNum && pageNum > 0) {
            // The last-page target stays as the {page_num} placeholder and is filled in by the
            // replacement pass at the end.
            sb.append("<label style=\"cursor:pointer; \" onClick=\"javascript:toPage({page_num});\" title=\"最后一页\">" +
            		"<img src=\"{context_path}images/lastpage.gif\"" + 
            		"onmouseover=\"this.src='{context_path}images/lastpage_hover.gif'\" onmouseout=\"this.src='{context_path}images/lastpage.gif'\" " + 
            		"style=\"cursor:pointer; \"/></label>");
        } else {
            sb.append("<label title=\"最后一页\"><img src=\"{context_path}images/lastpage.gif\"/></label> ");
        }
        int i;
        // Numbered links cover up to three pages before the current one and two after it, clipped
        // to 1..pageNum; on page 5 of 6 the row reads 2 3 4 [5] 6.
        for(i = 3; i > 0; i--) {
        	if((currentPage - i) > 0) {
        		sb.append("&nbsp;<a href=\"javascript:void(null);\" onclick=\"toPage(" + (currentPage - i)+ ")\">"+ (currentPage - i) + "</a>&nbsp;");
	        }
        }
        sb.append("{hi_font}[{cur_page}]{/hi_font}");
        for(i = 1; i < 3; i++)
        {
        	if((currentPage + i) <= pageNum)
            {
        		sb.append("&nbsp;<a href=\"javascript:void(null);\" onclick=\"toPage(" + (currentPage + i) + ")\">" + (currentPage+i) + "</a>&nbsp;");
            }
        }
        // The go button reads the text input in the same span through its parent node; pressing
        // Enter in that input triggers the same doInputPage call.
        String sel = "this.parentNode.getElementsByTagName('input')[0]";
        sb.append("<span class=''>第<input type='text' maxlength='3' style='width:25px; height:13px;' " +
        		"onkeydown='javascript:if(window.event.keyCode==13){doInputPage({page_num}, this);return false;}' />页" +
        		"<img src='{context_path}images/go.gif' class='icon link' style='width:33px;height:18px;' " +
        		"onClick=\"javascript:doInputPage({page_num}, " + sel + ");\"/></span></span>\n");

        sb.append("\n<!-- 分页栏结束 -->\n");
        str = sb.toString();
        // Each pass replaces every occurrence of its placeholder, including those inside the
        // onClick handlers.
        str = str.replaceAll("\\{/hi_font\\}","</span>");
        str = str.replaceAll("\\{hi_font\\}","<span class='highlight'>");
        str = str.replaceAll("\\{context_path\\}",getContextpath(request));
        str = str.replaceAll("\\{cur_page\\}",""+ps.getPage());
        str = str.replaceAll("\\{page_size\\}",""+ps.getPageSize());
        str = str.replaceAll("\\{page_num\\}",""+ps.getPageNum());
        str = str.replaceAll("\\{item_num\\}",""+ps.getRecordNum());
        return str;
    }
    
    /**
     * 获取工程的根路径
     * @param request HttpServletRequest请求实例
     * 
     * @return 返回以“/”结尾的工程根路径
     */
    public static String getContextpath(HttpServletRequest request) {
        // Normalises the context path to end in "/", so image paths can be appended directly: the
        // root context "" becomes "/" and "/app" becomes "/app/".
        String path = request.getContextPath();
        if("".equals(path)) {
        	path = "/";
        } else if (!path.endsWith("/")){  //如果不是结尾不是用“/”结束的话，添加这个字符
        	path += "/";
        }
        return path;
    }
}

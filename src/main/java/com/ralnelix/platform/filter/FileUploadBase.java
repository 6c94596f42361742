/*
 * Shared state and helpers for multipart uploads. Subclasses fill parameters with form fields and
 * files with file items keyed by field name, then record in urls where each item was written.
 * Before writing, invalidate applies the optional name filter and the sizeMax limit. getUniqueUrl
 * adds a time-based suffix when the target already exists under the web root, and
 * getUniqueFileName maps a context-relative url to a disk path. The url getters and the extension
 * checks read urls, so they see files only after an upload has run.
 */
package com.ralnelix.platform.filter;

import com.ralnelix.platform.util.CommonUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;

public abstract class FileUploadBase {
	private static final String PATH2CONTEXT = "uploads";
	/**
	 * binarySearch in the extension checks needs these arrays sorted, which the static block does
	 * when the class loads. Keep new entries lowercase, because extensions are lowercased before
	 * the search.
	 */
	private static final String[] VALID_PICTURE_EXT = { "bmp", "jpg", "jpeg", "gif", "png", "tiff" };
	private static final String[] VALID_COMMON_EXT = { "rar", "zip", "gz", "bz", "tar", "txt", "ini", "doc", "xls", "ppt",
			"docx", "xlsx", "pptx" };
	static {
		Arrays.sort(VALID_PICTURE_EXT);
		Arrays.sort(VALID_COMMON_EXT);
	}

	/**
	 * Static, so setEncoding changes header and field decoding for every upload object in the
	 * process.
	 */
	protected static String encoding = "utf-8";

	protected HttpServletRequest request = null;
	protected HttpSession session = null;
	protected String parentPath = PATH2CONTEXT;
	protected Map<String, String> parameters = new HashMap<String, String>();
	protected Map<String, String> urls = new HashMap<String, String>();
	protected Map<String, FileItem> files = new HashMap<String, FileItem>();
	protected long filesSize = 0;
	protected IUploadFileFilter filter = null;

	/**
	 * Bytes above which DiskFileItemFactory keeps an item on disk rather than in memory. A sizeMax
	 * of -1 means invalidate applies no per-file limit.
	 */
	protected int sizeThreshold = 10240;
	protected long sizeMax = -1;
	protected File repository;

	public void setSession(HttpSession session) {
		this.session = session;
	}

	public static String getEncoding() {
		return encoding;
	}

	public static void setEncoding(String encoding) {
		FileUploadBase.encoding = encoding;
	}

	public boolean isKeyInParameters(String key) {
		return parameters.containsKey(key);
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	public long getFilesSize() {
		return filesSize;
	}

	public String getUrl(String key) {
		return urls.get(key);
	}

	public String getDocumentName(String key) {
		String url = urls.get(key);
		if (url == null) {
			return null;
		} else {
			return CommonUtils.getFilenameMain(url);
		}
	}

	public String getActualFilename(String key) {
		String url = urls.get(key);
		if (url == null) {
			return null;
		} else {
			return CommonUtils.getFilename(url);
		}
	}

	public String getFilename(String key) {
		FileItem fi = files.get(key);
		if (fi == null) {
			return null;
		} else {
			return fi.getName();
		}
	}

	/**
	 * Returns -1 when no file item is stored under the key.
	 */
	public long getFilesize(String key) {
		FileItem fi = files.get(key);
		if (fi == null) {
			return -1;
		} else {
			return fi.getSize();
		}
	}

	public String getFileContentType(String key) {
		FileItem fi = files.get(key);
		if (fi == null) {
			return null;
		} else {
			return fi.getContentType();
		}
	}

	/**
	 * Takes the text after the last dot of the stored url, or an empty string if there is no dot;
	 * a url must exist for the key.
	 */
	public String getExtensionName(String key) {
		String url = urls.get(key);
		int pos = url.lastIndexOf('.');
		return pos >= 0 ? url.substring(pos + 1) : "";
	}

	/**
	 * Returns false at the first url whose lowercased extension is not in the sorted list; with no
	 * urls it returns true.
	 */
	public boolean isValidPictureFile() {
		Collection<String> urlValues = urls.values();
		for (Iterator<String> iterator = urlValues.iterator(); iterator.hasNext();) {
			String url = iterator.next();
			String ext = CommonUtils.getFilenameExt(url).toLowerCase();
			if (Arrays.binarySearch(VALID_PICTURE_EXT, ext) < 0) {
				return false;
			}
		}
		return true;
	}

	public boolean isValidCommonFile() {
		Collection<String> urlValues = urls.values();
		for (Iterator<String> iterator = urlValues.iterator(); iterator.hasNext();) {
			String url = iterator.next();
			String ext = CommonUtils.getFilenameExt(url).toLowerCase();
			if (Arrays.binarySearch(VALID_COMMON_EXT, ext) < 0) {
				return false;
			}
		}
		return true;
	}

	public long getSizeMax() {
		return sizeMax;
	}

	public void setSizeMax(long sizeMax) {
		this.sizeMax = sizeMax;
	}

	public int getSizeThreshold() {
		return sizeThreshold;
	}

	public void setSizeThreshold(int sizeThreshold) {
		this.sizeThreshold = sizeThreshold;
	}

	public File getRepository() {
		return repository;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}

	public String getParentPath() {
		return this.parentPath;
	}

	public void setRepository(File repository) {
		this.repository = repository;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public Map<String, String> getUrls() {
		return urls;
	}

	public IUploadFileFilter getFilter() {
		return filter;
	}

	public void setFilter(IUploadFileFilter filter) {
		this.filter = filter;
	}

	/**
	 * Checks the name filter before the size, so a rejected type is reported even for an oversized
	 * file.
	 */
	protected void invalidate(FileItem fileItem) throws org.apache.commons.fileupload.FileUploadBase.InvalidContentTypeException,
			org.apache.commons.fileupload.FileUploadBase.SizeLimitExceededException {
		if (!isAcceptedFile(fileItem)) {
			throw new org.apache.commons.fileupload.FileUploadBase.InvalidContentTypeException("文件类型不被接受");
		}
		long fileSize = fileItem.getSize();
		if (sizeMax > -1 && fileSize > sizeMax) {
			String message = String.format("文件尺寸 (%1$s) 超过限制 (%2$s)", fileSize, sizeMax);
			throw new org.apache.commons.fileupload.FileUploadBase.SizeLimitExceededException(message, fileSize, sizeMax);
		}
	}

	protected boolean isBlankFile(FileItem item) {
		// Blank means no item, an empty client file name or zero bytes.
		return (item == null || "".equals(item.getName()) || item.getSize() == 0);
	}

	protected boolean isAcceptedFile(FileItem item) {
		return (filter == null || filter.accept(item.getName()));
	}

	protected String getUniqueUrl(HttpServletRequest request, String fileName) {
		String destPath = fileName;
		// Uses the session set by setSession if there is one, otherwise the request's session,
		// which getSession may create.
		HttpSession hs = (session == null) ? request.getSession() : session;
		ServletContext servletContext = hs.getServletContext();
		CommonUtils.TRACE("Upload file name is: " + fileName);
		String realPath = servletContext.getRealPath(fileName.startsWith("/") ? fileName : "/" + fileName);
		CommonUtils.TRACE("Upload realPath is: " + realPath);
		File f = new File(realPath);
		// On a name clash, a time-based string goes before the extension: "uploads/photo.jpg"
		// becomes "uploads/photo" + suffix + ".jpg". A name without a dot gets the suffix at the
		// end.
		if (f.exists()) {
			String path = fileName.substring(0, fileName.lastIndexOf("/") + 1);
			String mainName = fileName.substring(path.length());
			String extName = mainName.contains(".") ? mainName.substring(mainName.lastIndexOf(".")) : "";
			mainName = mainName.substring(0, mainName.length() - extName.length());
			String appendix = CommonUtils.getTimeUniqueString();
			destPath = path + mainName + appendix + extName;
		}
		return destPath;
	}

	protected String getUniqueFileName(HttpServletRequest request, String url) {
		HttpSession hs = (session == null) ? request.getSession() : session;
		ServletContext servletContext = hs.getServletContext();
		String servletPath = request.getContextPath();
		// Strips the context path, so with context "/app" the url "/app/uploads/x.jpg" resolves as
		// "/uploads/x.jpg"; a url without a leading slash gets one.
		if (url.startsWith(servletPath + "/")) {
			url = url.substring(servletPath.length());
		}
		if (!url.startsWith("/")) {
			url = "/" + url;
		}
		return servletContext.getRealPath(url);
	}

}

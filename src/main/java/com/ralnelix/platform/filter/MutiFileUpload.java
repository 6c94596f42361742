/*
 * Parses a multipart request once, in the constructor, into form parameters and non-blank file
 * items. upload then validates each item and writes it either under the web root or into a given
 * directory, recording where it went in urls.
 */
package com.ralnelix.platform.filter;

import com.ralnelix.platform.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class MutiFileUpload extends FileUploadBase {
	private static Logger logger = Logger.getLogger(MutiFileUpload.class);

	@SuppressWarnings("unchecked")
	public MutiFileUpload(HttpServletRequest request) {
		// Parsing runs here with the fields as initialized (threshold 10240, no repository),
		// because setters on this object can only be called after the constructor returns.
		this.request = request;
		DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setSizeThreshold(sizeThreshold);
		if (repository != null) {
			factory.setRepository(repository);
		}
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setHeaderEncoding(encoding);

		// Parse and decoding failures are only logged, so the maps may be empty or partly filled
		// and the caller gets no exception.
		try {
			List<FileItem> items = upload.parseRequest(request);
			boolean escaped = true;
			// Form values go through CommonUtils.escape unless the request attribute "__escaped__"
			// holds Boolean false.
			if (request.getAttribute("__escaped__") != null) {
				escaped = (Boolean) request.getAttribute("__escaped__");
			}
			CommonUtils.TRACE("\n-- multipart/form-data parameters posted begin --\n");
			for (FileItem item : items) {
				if (item.isFormField()) {
					String fieldName = item.getFieldName();
					String value = item.getString(encoding);
					if (escaped) {
						value = CommonUtils.escape(value);
					}
					parameters.put(fieldName, value);
					CommonUtils.TRACE(fieldName + " = " + value);
				} else {
					if (super.isBlankFile(item)) {
						continue;
					}
					String fieldName = item.getFieldName();
					// A later file field with the same name replaces the earlier item in the map,
					// but filesSize still counts both.
					files.put(fieldName, item); // 上传文件表单域名称
					filesSize += item.getSize();
					CommonUtils.TRACE(fieldName + " = " + item.getName());
				}
			}
			CommonUtils.TRACE("\n-- multipart/form-data parameters posted end --\n");
		} catch (FileUploadException e) {
			logger.error("MutiFileUpload constructor", e);
		} catch (UnsupportedEncodingException e) {
			logger.error("MutiFileUpload constructor", e);
		}
	}

	public void upload() throws Exception {
		if (files.isEmpty() || request == null)
			return;
		for (String key : files.keySet()) {
			FileItem fileItem = files.get(key);
			// An invalid item throws before it is written, but items earlier in the HashMap
			// iteration order are already written and recorded.
			invalidate(fileItem);
			// Only the base name of the client file name is used, placed under parentPath relative
			// to the web root; urls keeps this context-relative path.
			String destUrl = parentPath + "/" + getBaseName(fileItem.getName());
			destUrl = getUniqueUrl(request, destUrl);
			String destFilename = getUniqueFileName(request, destUrl);
			CommonUtils.TRACE("Uploading file to: " + destFilename + "\n");
			File file = new File(destFilename);
			fileItem.write(file);
			urls.put(fileItem.getFieldName(), destUrl);
		}
	}

	public void upload(File parent) throws Exception {
		if (files.isEmpty())
			return;
		for (String key : files.keySet()) {
			FileItem fileItem = files.get(key);
			invalidate(fileItem);
			File file = new File(parent, getBaseName(fileItem.getName()));
			// The canonical parent check rejects any name that would not land directly in parent,
			// such as "..".
			if (!parent.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
				throw new IOException("Invalid upload file name: " + fileItem.getName());
			}
			fileItem.write(file);
			urls.put(fileItem.getFieldName(), file.getAbsolutePath());
		}
	}

	private static String getBaseName(String fileName) {
		// Cuts at the last '/', '\\', platform separator or path-list separator: "C:\dir\a.png"
		// gives "a.png".
		int pos = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		pos = Math.max(pos, fileName.lastIndexOf(File.separatorChar));
		pos = Math.max(pos, fileName.lastIndexOf(File.pathSeparatorChar));
		return fileName.substring(pos + 1);
	}

}

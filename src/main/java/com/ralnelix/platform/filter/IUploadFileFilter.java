/*
 * Decides from the client file name whether an uploaded file is accepted.
 */
package com.ralnelix.platform.filter;

public interface IUploadFileFilter {
	boolean accept(String fileName);
}

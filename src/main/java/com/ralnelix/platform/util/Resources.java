/*
 * Finds a classpath resource as a File. The thread's context class loader is tried first, with
 * this class's loader as fallback, which lets a thread swap in its own loader, as
 * FilterDispatcherTest does to load a different xstruts file. A missing resource, or a URL that is
 * not a valid URI, becomes an IOException.
 */
package com.ralnelix.platform.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * 类路径资源的读取
 */
public class Resources {

	/**
	 * 取得类路径上的资源文件
	 * @param resource 资源名称
	 * @return 资源对应的文件
	 * @throws IOException 资源不存在时
	 */
	public static File getResourceAsFile(String resource) throws IOException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		URL url = (cl == null ? Resources.class.getClassLoader() : cl).getResource(resource);
		if (url == null) {
			throw new IOException("Could not find resource " + resource);
		}
		try {
			// Only a file: URI gives a usable File; new File(URI) throws IllegalArgumentException
			// for other schemes such as jar:.
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}
}

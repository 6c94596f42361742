/*
 * End-to-end checks of FilterDispatcher running in embedded Jetty on a random local port, driven
 * by raw HTTP/1.0 requests over a socket. The nested action, form, service, DAO, interceptor and
 * servlet classes are the parts the test xstruts.xml refers to. The text result is split on "|",
 * and assertions pick fields by index: 0 is the trace, 1 the mark attribute, 2 the name, 3 the
 * form title and 4 the summary. The server, the temporary web root and the static finalizer count
 * are shared by all tests.
 */
package com.ralnelix.platform.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnelix.platform.controller.Action2;
import com.ralnelix.platform.controller.ActionInvocation;
import com.ralnelix.platform.controller.Form;
import com.ralnelix.platform.controller.ServiceBase;
import com.ralnelix.platform.db.DaoBase;
import com.ralnelix.platform.db.DbConnectionFactory;
import com.ralnelix.platform.db.DbUtil;
import com.ralnelix.platform.interceptor.AbstractInterceptor;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs FilterDispatcher in Jetty as web.xml would register it, with src/test/resources/xstruts.xml.
 */
public class FilterDispatcherTest {

	/**
	 * Bound from the title parameter, which the dispatch test reads back as field 3.
	 */
	public static class DemoForm extends Form {
		private String title;
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
	}

	public static class DemoDao extends DaoBase {
	}

	public static class DemoService extends ServiceBase {
		private DemoDao demoDao;
		public DemoDao getDemoDao() { return demoDao; }
		public void setDemoDao(DemoDao demoDao) { this.demoDao = demoDao; }
	}

	public static class DemoAction extends Action2 {
		/**
		 * trace records call order: [i] for onInit, [m] or [x] for the action method, [f] for
		 * onFinal.
		 */
		private String name, summary, trace = "";
		private Date when, stamp;
		private DemoForm form;
		private List<DemoForm> items;
		private DemoService demoService;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getSummary() { return summary; }
		public String getTrace() { return trace; }
		public Date getWhen() { return when; }
		public Date getStamp() { return stamp; }
		public DemoForm getForm() { return form; }
		public void setForm(DemoForm form) { this.form = form; }
		/**
		 * The items parameter is a JSON array that arrives here as a list of DemoForm; go reads
		 * the second element's title.
		 */
		public void setItems(List<DemoForm> items) { this.items = items; }
		public DemoService getDemoService() { return demoService; }
		public void setDemoService(DemoService demoService) { this.demoService = demoService; }

		public void onInit() { trace += "[i]"; }
		public void onFinal() { trace += "[f]"; }
		/**
		 * Runs when the URL names no method, as in demo.action.
		 */
		public String execute() { trace += "[x]"; return "text"; }
		public String go() {
			trace += "[m]";
			// Exposes Action2's cleaned values: page=3 with rows=-5 comes out as "3,5", and
			// ids=1,x gives empty ids plus the invalid-id message.
			summary = page + "," + rows + "," + getIds() + "," + message + (items == null ? "" : "," + items.get(1).getTitle());
			// The result name comes from the to parameter, so this one method can reach every
			// result the config maps.
			return getParameter("to");
		}
		public String data() {
			when = new Date(1700000000000L);
			// A Timestamp here checks that printJSON formats it the same as the Date in when.
			stamp = new java.sql.Timestamp(1700000000000L);
			return "json";
		}
		public String login() {
			// The login survives on the session, so later requests carrying this cookie pass the
			// guard.
			setLoginedUser("ann");
			summary = String.valueOf(getLoginedUser());
			return "text";
		}
		public String logout() {
			// Invalidating the session is what removes it from MopoSessionContext in
			// sessionsTracked.
			session.invalidate();
			return "text";
		}
		public String upload() {
			MutiFileUpload up = new MutiFileUpload(request);
			try {
				// max sets a byte limit, deny rejects every file name, and dir picks an absolute
				// target directory instead of the default uploads folder.
				if (getParameter("max") != null) up.setSizeMax(Long.parseLong(getParameter("max")));
				if (getParameter("deny") != null) up.setFilter(fileName -> false);
				if (getParameter("dir") != null) up.upload(new File(getParameter("dir")));
				else up.upload();
				summary = up.getParameter("note") + "," + up.getUrl("file") + "," + up.getFilesize("file") + "," + up.getFilename("file")
						+ "," + up.isValidCommonFile() + up.isValidPictureFile();
			} catch (Exception e) {
				// Only the exception's simple name is reported; the upload test compares it.
				summary = e.getClass().getSimpleName();
			}
			return "text";
		}
	}

	public static class MarkInterceptor extends AbstractInterceptor {
		public String intercept(ActionInvocation invocation) {
			// With halt set, the interceptor returns a result without running the action;
			// otherwise it marks the request and continues the chain.
			if (invocation.getAction().getParameter("halt") != null) {
				return "stopped";
			}
			invocation.getAction().getRequest().setAttribute("mark", "M");
			return invocation.invoke();
		}
	}

	public static class StopInterceptor extends AbstractInterceptor {
		public String intercept(ActionInvocation invocation) {
			return "stopped";
		}
	}

	public static class CountFinalizer extends AbstractInterceptor {
		/**
		 * Static so that tests can count runs across separate requests.
		 */
		static int count;
		public String intercept(ActionInvocation invocation) {
			count++;
			return invocation.invoke();
		}
	}

	public static class ShowServlet extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Shows which request attributes a forward carried into this servlet.
			resp.getWriter().print("show p=" + req.getAttribute("p") + " name=" + req.getAttribute("name"));
		}
	}

	private static Server server;
	private static File base;

	@BeforeClass
	public static void start() throws Exception {
		// The temporary directory serves as the web root, with the uploads folder created in
		// advance as the default upload target.
		base = Files.createTempDirectory("webapp").toFile();
		new File(base, "uploads").mkdir();
		server = serve();
	}

	private static Server serve() throws Exception {
		// Port 0 lets the OS pick a free port; http() reads the actual port from the connector.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setResourceBase(base.getPath());
		// One FilterHolder is mapped to both *.action and /show, and only for REQUEST dispatch, so
		// a forward to /show does not pass the filter again.
		FilterHolder dispatcher = context.addFilter(FilterDispatcher.class, "*.action", EnumSet.of(DispatcherType.REQUEST));
		context.addFilter(dispatcher, "/show", EnumSet.of(DispatcherType.REQUEST));
		// The listener is what keeps MopoSessionContext up to date.
		context.addEventListener(new MopoSessionListener());
		context.addServlet(ShowServlet.class, "/show");
		server.setHandler(context);
		server.start();
		return server;
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String http(String method, String path, String headers, String body) throws IOException {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		try (Socket socket = new Socket("127.0.0.1", port)) {
			byte[] content = body.getBytes("UTF-8");
			// Under HTTP/1.0 the server closes the connection after replying, so reading with the
			// \A delimiter returns the whole response.
			socket.getOutputStream().write((method + " " + path + " HTTP/1.0\r\nHost: localhost\r\n" + headers
					+ "Content-Length: " + content.length + "\r\n\r\n").getBytes("UTF-8"));
			socket.getOutputStream().write(content);
			Scanner scanner = new Scanner(socket.getInputStream(), "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		}
	}

	private static String get(String path, String headers) throws IOException {
		String response = http("GET", path, headers, "");
		// Keeps only the body, after the first blank line.
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}

	private static String[] text(String path) throws IOException {
		return get(path, "").split("\\|");
	}

	private static String cookie(String response) {
		// Takes the session id from Set-Cookie, ending at ";", CR or LF.
		Matcher m = Pattern.compile("JSESSIONID=([^;\r\n]+)").matcher(response);
		return m.find() ? m.group(1) : null;
	}

	@Test
	public void startReadsConfig() throws IOException {
		get("/demo.action", "");
		// These static settings come from the test xstruts.xml that the dispatcher reads.
		assertEquals("org.mariadb.jdbc.Driver", DbConnectionFactory.getParameter("driver"));
		assertEquals("w_", DbUtil.getFieldPrefix());
		assertEquals("UTF-8", FileUploadBase.getEncoding());
		assertTrue(FilterDispatcher.isDebugMode());
	}

	@Test
	public void dispatchBindsAndInjects() throws IOException {
		String items = URLEncoder.encode("[{\"title\":\"a\"},{\"title\":\"b\"}]", "UTF-8");
		// Sends rows=-5 and a non-numeric id list to check cleanup, plus URL-encoded JSON for
		// items.
		String[] first = text("/demo_go.action?to=text&name=Ann&title=T&page=3&rows=-5&ids=1,x&items=" + items);
		assertEquals("[i][m][f]", first[0]);
		assertEquals("Ann", first[2]);
		assertEquals("T", first[3]);
		assertEquals("3,5,,非法的ID,b", first[4]);
		// Field 6 shows that a DemoDao instance was created and set.
		assertTrue(first[6].contains("DemoDao@"));
		String[] second = text("/demo_go.action?to=text&ids=4,5");
		assertEquals("1,20,4,5,", second[4]);
		// Field 5 is equal on two separate requests, so it is reused rather than rebuilt per
		// request.
		assertEquals(first[5], second[5]);
		assertEquals("[i][x][f]", text("/demo.action")[0]);
	}

	@Test
	public void results() throws IOException {
		// forward passes the p and name attributes to /show.
		assertEquals("show p=Ann name=Ann", get("/demo_go.action?to=forward&name=Ann", ""));
		String redirect = http("GET", "/demo_go.action?to=redirect&name=Ann", "", "");
		// redirect answers 302 with the name value inside the target URL.
		assertTrue(redirect.startsWith("HTTP/1.1 302") && redirect.contains("/target.html?n=Ann\r\n"));
		assertTrue(get("/demo_go.action?to=top", "").contains("top.location='/top.html'"));
		// The chained call runs a fresh action's execute, so its trace starts over.
		assertEquals("[i][x][f]", text("/demo_go.action?to=chain")[0]);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<v>Ann</v>", get("/demo_go.action?to=xml&name=Ann", ""));
		// The Origin header is echoed in Access-Control-Allow-Origin, without allowing
		// credentials.
		String json = http("GET", "/demo_go.action?to=jsontext&name=Ann", "Origin: http://localhost:9\r\n", "");
		assertTrue(json.contains("Access-Control-Allow-Origin: http://localhost:9") && json.endsWith("{\"n\":\"Ann\"}"));
		assertTrue(!json.contains("Access-Control-Allow-Credentials"));
		String data = get("/demo_data.action?name=Ann", "");
		// The json result comes from printJSON, so Action2 fields such as page appear next to the
		// action's own fields.
		assertTrue(data, data.startsWith("{") && data.contains("\"name\":\"Ann\"") && data.contains("\"page\":1"));
		String when = com.ralnelix.platform.common.Pojo.formatDatetime(new Date(1700000000000L));
		// Date and Timestamp give the same text, because printJSON rebuilds every Date before
		// writing.
		assertTrue(data, data.contains("\"when\":\"" + when + "\"") && data.contains("\"stamp\":\"" + when + "\""));
	}

	@Test
	public void errors() throws IOException {
		// An unknown action gives urlerror, with an _ajax variant for __ajax__=yes; an unknown
		// method gives error.
		assertEquals("urlerror", get("/nothing.action", ""));
		assertEquals("urlerror_ajax", get("/nothing.action?__ajax__=yes", ""));
		assertEquals("error", get("/demo_nomethod.action", ""));
		// With no action for /show, the filter lets the request through to the servlet, which has
		// no attributes to print.
		assertEquals("show p=null name=null", get("/show", ""));
	}

	@Test
	public void startWithoutVersionOrLoginException() throws Exception {
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// Swapping the context loader sends resource lookups for xstruts to xstruts-plain, so a
		// second server starts from that file.
		Thread.currentThread().setContextClassLoader(new ClassLoader(loader) {
			public URL getResource(String name) {
				return loader.getResource(name.replace("xstruts", "xstruts-plain"));
			}
		});
		Server main = server;
		try {
			server = serve();
			assertEquals("[i][x][f]", get("/demo.action", ""));
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
			// Stops only the server started here and restores the shared one, even when the
			// assertion fails.
			if (server != main) server.stop();
			server = main;
		}
	}

	@Test
	public void loginControl() throws IOException {
		// Without a logged-in user the guard answers login, or login_ajax when X-Requested-With is
		// present.
		assertEquals("login", get("/guard_go.action?to=text", ""));
		assertEquals("login_ajax", get("/guard_go.action?to=text", "X-Requested-With: XMLHttpRequest\r\n"));
		String login = http("GET", "/demo_login.action", "", "");
		assertTrue(login.contains("|ann|"));
		// Sending back the login response's session cookie lets the guarded method run.
		assertEquals("[i][m][f]", get("/guard_go.action?to=text", "Cookie: JSESSIONID=" + cookie(login) + "\r\n").split("\\|")[0]);
	}

	@Test
	public void interceptorsAndFinalizers() throws IOException {
		int count = CountFinalizer.count;
		assertEquals("M", text("/demo_go.action?to=text")[1]);
		// The finalizer ran exactly once for this request.
		assertEquals(count + 1, CountFinalizer.count);
		assertEquals("stopped", get("/stop_go.action?to=text", ""));
		// halt stops the chain inside MarkInterceptor before the action runs.
		assertEquals("stopped", get("/page_go.action?to=text&halt=1", ""));

		String page = http("GET", "/page_go.action?to=text", "", "");
		String session = "Cookie: JSESSIONID=" + cookie(page) + "\r\n";
		// The page action's body is a submit stub, which the POST must echo within the same
		// session.
		String stub = page.substring(page.indexOf("\r\n\r\n") + 4);
		assertTrue(stub.startsWith("page_go_._"));
		String form = "to=text&__submit_stub__=" + stub;
		String accepted = http("POST", "/page_go.action", session + "Content-Type: application/x-www-form-urlencoded\r\n", form);
		// The first POST with the stub is accepted and gets a new stub; repeating the old one
		// gives resubmit.
		assertTrue(accepted.contains("\r\n\r\npage_go_._") && !accepted.endsWith(stub));
		assertTrue(http("POST", "/page_go.action", session + "Content-Type: application/x-www-form-urlencoded\r\n", form).endsWith("resubmit"));
	}

	@Test
	public void specialCharactersEscaped() throws IOException {
		// Under the test config, demo actions see escaped parameters and raw actions see the
		// original text.
		assertEquals("&lt;b&gt;&amp;", text("/demo_go.action?to=text&name=%3Cb%3E%26")[2]);
		assertEquals("<b>&", text("/raw_go.action?to=text&name=%3Cb%3E%26")[2]);
	}

	private static String upload(String fileName, String query) throws IOException {
		// Multipart body with boundary xx: a note field holding <n> and a file part whose content
		// is five bytes.
		String body = "--xx\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\n<n>\r\n--xx\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nhello\r\n--xx--\r\n";
		String response = http("POST", "/up_upload.action?" + query, "Content-Type: multipart/form-data; boundary=xx\r\n", body);
		return response.split("\\|")[4];
	}

	@Test
	public void upload() throws IOException {
		// Escaped note, URL relative to the web root, size 5, the original name, then the
		// common-file check true and the picture check false.
		assertEquals("&lt;n&gt;,uploads/a.txt,5,a.txt,truefalse", upload("a.txt", ""));
		assertEquals("hello", new String(Files.readAllBytes(new File(base, "uploads/a.txt").toPath()), "UTF-8"));
		String second = upload("a.txt", "");
		// Reusing a name adds digits before the extension instead of overwriting the first file.
		assertTrue(second.matches("&lt;n&gt;,uploads/a\\d+\\.txt,5,a.txt,truefalse"));
		assertTrue(new File(base, second.split(",")[1]).exists());
		upload("README", "");
		// With no extension, the digits go at the end of the name.
		assertTrue(upload("README", "").matches("&lt;n&gt;,uploads/README\\d+,5,README,.*"));

		File dir = new File(base, "files");
		dir.mkdir();
		String query = "dir=" + URLEncoder.encode(dir.getPath(), "UTF-8");
		// With dir, "../b.txt" is saved as b.txt inside dir, and the URL is its absolute path
		// while the reported name keeps the sent text.
		assertEquals("&lt;n&gt;," + new File(dir, "b.txt").getAbsolutePath() + ",5,../b.txt,truefalse", upload("../b.txt", query));
		// A file name of ".." is refused with an IOException.
		assertEquals("IOException", upload("..", query));
		assertEquals("InvalidContentTypeException", upload("c.txt", "deny=1"));
		assertEquals("SizeLimitExceededException", upload("c.txt", "max=4"));
		// Rejected uploads leave no file behind.
		assertTrue(!new File(base, "uploads/c.txt").exists());
	}

	@Test
	public void sessionsTracked() throws IOException {
		// Jetty may add a dotted node suffix to the cookie value; removing it gives the id that
		// MopoSessionContext stores.
		String id = cookie(http("GET", "/demo_go.action?to=text", "", "")).replaceAll("\\..*", "");
		assertNotNull(MopoSessionContext.getSession(id));
		get("/demo_logout.action", "Cookie: JSESSIONID=" + id + "\r\n");
		// Logging out invalidates the session, and the listener then removes it.
		assertNull(MopoSessionContext.getSession(id));
	}
}

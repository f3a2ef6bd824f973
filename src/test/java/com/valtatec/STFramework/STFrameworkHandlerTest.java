/*
 * Starts a real framework on free HTTP and HTTPS ports once for all tests and drives
 * STFrameworkHandler through HttpClient. Requests go through Send(), which POSTs the query and can
 * attach a Session-Id header. One shared keystore holds the server key and also seeds the client's
 * trust store. All tests share one framework, and so one session store and one log.
 */
package com.valtatec.STFramework;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start() 로 띄운 HTTP, HTTPS 서버를 통한 STFrameworkHandler 요청 처리
 */
public class STFrameworkHandlerTest {
	/**
	 * Prefix used to call STFrameworkUtil's static helpers through the handler.
	 */
	private static final String UTIL = "class=com.valtatec.STFramework.STFrameworkUtil";

	@TempDir
	static Path m_tempDir;
	private static SecureToolkitFramework m_pMain = null;
	private static HttpClient m_client = null;

	@BeforeAll
	static void StartFramework() throws Exception {
		m_pMain = SecureToolkitFrameworkTest.NewFramework(m_tempDir);
		String strKeyFile = m_pMain.m_strFrameworkPath + "/" + m_pMain.STFRAMEWORK_KEY_FILE;
		// Created before Start() so that a keystore file exists at the framework's key file path
		// when the servers start; the certificate is self-signed for CN=localhost.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", strKeyFile, "-storetype", "JKS", "-alias", "S3ISTFramework",
				"-storepass", "KEYSTORE_PASSWORD", "-keypass", "KEYSTORE_PASSWORD",
				"-dname", "CN=localhost", "-keyalg", "RSA", "-validity", "2").inheritIO().start();
		assertEquals(0, keytool.waitFor());

		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (FileInputStream fIn = new FileInputStream(strKeyFile)) {
			keyStore.load(fIn, "KEYSTORE_PASSWORD".toCharArray());
		}
		// The client trusts the same keystore, so the self-signed localhost certificate passes
		// PKIX checks.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(keyStore);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, tmf.getTrustManagers(), null);
		m_client = HttpClient.newBuilder().sslContext(sslContext).build();

		// The probed port is released before Start() binds it, so another process could take it in
		// between.
		m_pMain.m_nHttpPort = FreePort();
		m_pMain.m_nHttpsPort = FreePort();
		// Trace level lets the "request elapsed" line reach the log; ElapseTrace is on by default.
		m_pMain.m_nLogLevel = m_pMain.LOG_LEVEL_TRACE;
		m_pMain.Start();
	}

	@Test
	void StartWritesPIDAndStartBanner() throws Exception {
		Path pid = Path.of(m_pMain.m_strFrameworkPath, "S3ISTFramework.pid");
		assertEquals(Long.toString(ProcessHandle.current().pid()), Files.readString(pid));
		assertTrue(ReadLog().contains("SecureToolkitFramework START"));
	}

	@Test
	void HttpPostInvokesWithUnicodeValue() throws Exception {
		// The %uXXXX escapes are decoded by the invoke step; padding the two Hangul characters to
		// width 4 adds two leading spaces.
		HttpResponse<String> response = Send("http", UTIL + "&function=BlankPaddingLeft&p1=string:%uD55C%uAE00&p2=int:4", null);
		assertEquals(200, response.statusCode());
		assertEquals("  \uD55C\uAE00", response.body());
		assertEquals("text/plain; charset=utf-8", response.headers().firstValue("Content-Type").orElse(null));
		assertTrue(ReadLog().contains("HTTP request elapsed"));
		// DecThreadCount 은 응답 후에 실행됨
		for (int i = 0; i < 100 && m_pMain.GetThreadCount() != 0; i++)
			Thread.sleep(20);
		assertEquals(0, m_pMain.GetThreadCount());
	}

	@Test
	void HttpsGetInvokes() throws Exception {
		// GET: the URL's raw query
		URI uri = URI.create("https://localhost:" + m_pMain.m_nHttpsPort + "/STFramework.s3i?" + UTIL + "&function=ZeroPaddingLeft&p1=int:42&p2=int:6");
		HttpResponse<String> response = m_client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		assertEquals("000042", response.body());
	}

	@Test
	void BadRequestAnswers500WithCode() throws Exception {
		// An unknown class yields invoke error 1022, carried as the start of the 500 body.
		HttpResponse<String> response = Send("http", "class=com.valtatec.NoSuch&function=x", null);
		assertEquals(500, response.statusCode());
		assertTrue(response.body().startsWith("1022 "), response.body());
	}

	@Test
	void SessionIsKeptAndLimitAnswers503() throws Exception {
		String strQuery = UTIL + "&function=ZeroPaddingLeft&p1=int:1&p2=int:2";
		// A session made over HTTP is accepted over HTTPS, since both handlers share m_pMain's
		// session store.
		String strSessionId = Send("http", strQuery, null).headers().firstValue("Session-Id").orElseThrow();
		assertEquals(strSessionId, Send("https", strQuery, strSessionId).headers().firstValue("Session-Id").orElse(null));

		int nMaxSession = m_pMain.m_nMaxSession;
		// Other tests may also have added sessions, so with a limit of 1 any new session is
		// refused.
		m_pMain.m_nMaxSession = 1;
		try {
			HttpResponse<String> response = Send("http", strQuery, null);
			assertEquals(503, response.statusCode());
			// A 503 carries no Session-Id, because the header is only set once a session exists.
			assertTrue(response.headers().firstValue("Session-Id").isEmpty());
			// The existing session is only renewed and needs no AddSession, so it still passes
			// under the limit.
			assertEquals(200, Send("http", strQuery, strSessionId).statusCode());
		}
		finally {
			// Restored because the framework instance is shared by every test.
			m_pMain.m_nMaxSession = nMaxSession;
		}
	}

	/**
	 * POST 로 querystring 전송 (Session-Id 가 있으면 header 로)
	 */
	private static HttpResponse<String> Send(String strScheme, String strQuery, String strSessionId) throws Exception {
		int nPort = strScheme.equals("https") ? m_pMain.m_nHttpsPort : m_pMain.m_nHttpPort;
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(strScheme + "://localhost:" + nPort + "/STFramework.s3i"))
				.POST(HttpRequest.BodyPublishers.ofString(strQuery));
		if (strSessionId != null)
			request.header("Session-Id", strSessionId);
		return m_client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String ReadLog() throws Exception {
		// The log file name takes the first 8 digits of the 14-digit local date-time.
		String strDay = m_pMain.GetLocalDateTime(false).substring(0, 8);
		return Files.readString(Path.of(m_pMain.m_strFrameworkPath, "S3ISTFramework_" + strDay + ".log"));
	}

	private static int FreePort() throws Exception {
		// Port 0 asks the OS for any free port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}

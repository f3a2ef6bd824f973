/*
 * Checks SecureToolkitFramework's ini and version loading, framework path choice, time formats,
 * PID file, log filtering and session limits. NewFramework points user.home at a temp directory so
 * each framework reads and writes files there; the handler and invoke tests use it too.
 */
package com.valtatec.STFramework;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SecureToolkitFramework 의 설정, 로그, PID, 세션 규칙
 */
public class SecureToolkitFrameworkTest {
	@TempDir
	Path m_tempDir;

	/**
	 * user.home 을 dir 로 두고 생성한 framework (framework 폴더는 dir/AppData/LocalLow/S3ISTFramework)
	 */
	static SecureToolkitFramework NewFramework(Path dir) throws Exception {
		// These system properties are JVM-wide, so they stay set for later tests in the same run.
		System.setProperty("os.version", "10.0");
		System.setProperty("user.home", dir.toString());
		// The directory must exist before the constructor runs.
		Files.createDirectories(dir.resolve("AppData/LocalLow/S3ISTFramework"));
		return new SecureToolkitFramework();
	}

	@Test
	void GetPropertiesClampsLogLevelAndReadsElapseTrace() throws Exception {
		SecureToolkitFramework fwk = NewFramework(m_tempDir);
		// With no ini file the defaults are port 10001, error log level and elapse trace on.
		assertEquals(10001, fwk.m_nHttpPort);
		assertEquals(fwk.LOG_LEVEL_ERROR, fwk.m_nLogLevel);
		assertTrue(fwk.m_bIsElapseTrace);

		Path ini = Path.of(fwk.m_strFrameworkPath, "S3ISTFramework.ini");
		// LogLevel 5 is clamped to TRACE, InvokeClass is split on commas and trimmed, and "n"
		// turns ElapseTrace off.
		Files.writeString(ini, "HttpPort=2000\nMaxSession=3\nLogLevel=5\nElapseTrace=n\nInvokeClass=a.B , c.D\n");
		fwk.GetProperties();
		assertArrayEquals(new String[] { "a.B", "c.D" }, fwk.m_listInvokeClass);
		assertEquals(2000, fwk.m_nHttpPort);
		assertEquals(3, fwk.m_nMaxSession);
		assertEquals(fwk.LOG_LEVEL_TRACE, fwk.m_nLogLevel);
		assertFalse(fwk.m_bIsElapseTrace);

		// "x" turns ElapseTrace on, and LogLevel 0 gives NONE.
		Files.writeString(ini, "ElapseTrace=x\nLogLevel=0\n");
		fwk.GetProperties();
		assertTrue(fwk.m_bIsElapseTrace);
		assertEquals(fwk.LOG_LEVEL_NONE, fwk.m_nLogLevel);

		// When the keys are missing on a reload, ElapseTrace ends up false and the log level
		// returns to ERROR, unlike the constructor's defaults.
		Files.writeString(ini, "SessionTimeout=5\n");
		fwk.GetProperties();
		assertFalse(fwk.m_bIsElapseTrace);
		assertEquals(fwk.LOG_LEVEL_ERROR, fwk.m_nLogLevel);
	}

	@Test
	void GetVersionReadsFileOrKeepsMinimum() throws Exception {
		SecureToolkitFramework fwk = NewFramework(m_tempDir);
		// Without a .ver file the version stays 1.0.0.1.
		assertEquals("1.0.0.1", fwk.m_strVersion);
		Files.writeString(Path.of(fwk.m_strFrameworkPath, "S3ISTFramework.ver"), "Version=2.3.4.5\n");
		fwk.GetVersion();
		assertEquals("2.3.4.5", fwk.m_strVersion);
	}

	@Test
	void GetFrameworkPathFollowsOsVersion() throws Exception {
		SecureToolkitFramework fwk = NewFramework(m_tempDir);
		assertEquals(m_tempDir.resolve("AppData/LocalLow/S3ISTFramework").toString(), fwk.GetFrameworkPath());
		String strOSVersion = System.getProperty("os.version");
		try {
			System.setProperty("os.version", "5.1");
			// Guards the assumption that WINDIR is unset, so an old OS version falls back to
			// user.dir.
			assertNull(System.getenv("WINDIR"));
			assertEquals(System.getProperty("user.dir"), fwk.GetFrameworkPath());
		}
		finally {
			System.setProperty("os.version", strOSVersion);
		}
	}

	@Test
	void GetLocalDateTimeHasTwoForms() throws Exception {
		SecureToolkitFramework fwk = NewFramework(m_tempDir);
		assertTrue(fwk.GetLocalDateTime(false).matches("\\d{14}"));
		assertTrue(fwk.GetLocalDateTime(true).matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"));
	}

	@Test
	void PutPIDWritesProcessIdAndDelPIDRemovesIt() throws Exception {
		SecureToolkitFramework fwk = NewFramework(m_tempDir);
		Path pid = Path.of(fwk.m_strFrameworkPath, "S3ISTFramework.pid");
		fwk.PutPID();
		assertEquals(Long.toString(ProcessHandle.current().pid()), Files.readString(pid));
		fwk.DelPID();
		assertFalse(Files.exists(pid));
	}

	@Test
	void PrintLogFiltersByLevelAndTags() throws Exception {
		SecureToolkitFramework fwk = NewFramework(m_tempDir);
		// Before Start() the log is S3ISTFramework.log in the working directory (target/ under Maven).
		Path log = Path.of("S3ISTFramework.log");
		Files.deleteIfExists(log);
		try {
			fwk.m_nLogLevel = fwk.LOG_LEVEL_ERROR;
			fwk.PrintLog(fwk.LOG_LEVEL_TRACE, "dropped trace");
			fwk.PrintLog(fwk.LOG_LEVEL_ERROR, "an error");
			fwk.m_nLogLevel = fwk.LOG_LEVEL_TRACE;
			fwk.PrintLog(fwk.LOG_LEVEL_TRACE, "a trace");
			String strLog = Files.readString(log);
			assertFalse(strLog.contains("dropped trace"));
			// An ERROR entry is written with the [WARN] tag and a TRACE entry with [INFO].
			assertTrue(strLog.contains(" [WARN] an error"));
			assertTrue(strLog.contains(" [INFO] a trace"));
		}
		finally {
			Files.deleteIfExists(log);
		}
	}

	@Test
	void AddSessionKeepsLimitAndDropsExpired() throws Exception {
		SecureToolkitFramework fwk = NewFramework(m_tempDir);
		fwk.m_nMaxSession = 2;
		assertTrue(fwk.AddSession(NewSession("a")));
		assertTrue(fwk.AddSession(NewSession("b")));
		// At the limit the third session is refused and not stored.
		assertFalse(fwk.AddSession(NewSession("c")));
		assertNull(fwk.GetSession("c"));

		// A timeout of -1 makes every stored session count as expired, so AddSession drops a and b
		// and accepts c.
		fwk.m_nSessionTimeout = -1;
		assertTrue(fwk.AddSession(NewSession("c")));
		assertNull(fwk.GetSession("a"));
		assertNotNull(fwk.GetSession("c"));
	}

	private static STFrameworkSession NewSession(String strId) {
		STFrameworkSession session = new STFrameworkSession();
		session.setData(strId, "key");
		return session;
	}
}

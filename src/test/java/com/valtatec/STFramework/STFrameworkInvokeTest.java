/*
 * Calls STFrameworkInvoke directly on a whitelisted nested class to check typed parameter
 * conversion and the error code given for each kind of bad query. A failed call returns null and
 * leaves its code in GetErrorCode.
 */
package com.valtatec.STFramework;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * STFrameworkInvoke 의 파라메터 변환과 에러 코드
 */
public class STFrameworkInvokeTest {
	/**
	 * The '$' binary name is needed to load a nested class by name.
	 */
	private static final String TARGET = "class=com.valtatec.STFramework.STFrameworkInvokeTest$Target";

	@TempDir
	Path m_tempDir;
	private SecureToolkitFramework m_pMain = null;

	/**
	 * Invoke 대상 (static 이 아닌 method: instance 생성 경로)
	 */
	public static class Target {
		public String Join(String s, int n, boolean b) {
			// Shows "string:null" arriving as a real null rather than the text "null".
			return (s == null ? "<null>" : s) + "|" + n + "|" + b;
		}
	}

	@BeforeEach
	void SetUp() throws Exception {
		m_pMain = SecureToolkitFrameworkTest.NewFramework(m_tempDir);
		// Only Target is listed, so even java.lang.String is refused with 1022.
		m_pMain.m_listInvokeClass = new String[] { Target.class.getName() };
	}

	@Test
	void InvokeConvertsTypedParameters() {
		STFrameworkInvoke invoke = new STFrameworkInvoke(m_pMain);
		assertEquals("\uD55C a|7|true", invoke.Invoke(TARGET + "&function=Join&p1=string:%uD55C%20a&p2=int:7&p3=boolean:true"));
		assertEquals(0, invoke.GetErrorCode());
		// "boolean:no" converts to false rather than failing.
		assertEquals("<null>|-3|false", invoke.Invoke(TARGET + "&function=Join&p1=string:null&p2=int:-3&p3=boolean:no"));
	}

	@Test
	void InvokeAnswersErrorCodes() {
		// 1022 covers a missing, unknown or unlisted class; 1024 a missing or unknown function;
		// 1025 a bare key, a gap in p1..pN or a value without a type prefix; 1026 a value that
		// fails its type conversion.
		assertEquals(1022, ErrorOf("function=Join"));
		assertEquals(1022, ErrorOf("class=com.valtatec.NoSuch&function=Join"));
		assertEquals(1022, ErrorOf("class=java.lang.String&function=valueOf&p1=int:5"));
		assertEquals(1024, ErrorOf(TARGET));
		assertEquals(1024, ErrorOf(TARGET + "&function=NoSuch"));
		assertEquals(1025, ErrorOf(TARGET + "&function"));
		assertEquals(1025, ErrorOf(TARGET + "&function=Join&p1=string:a&p3=boolean:true"));
		assertEquals(1025, ErrorOf(TARGET + "&function=Join&p1=a"));
		assertEquals(1026, ErrorOf(TARGET + "&function=Join&p1=string:a&p2=int:x&p3=boolean:true"));
	}

	private int ErrorOf(String strQuery) {
		STFrameworkInvoke invoke = new STFrameworkInvoke(m_pMain);
		assertNull(invoke.Invoke(strQuery));
		return invoke.GetErrorCode();
	}
}

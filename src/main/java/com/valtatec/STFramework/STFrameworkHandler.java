/*
 * Serves each request to the framework's endpoint: either a stop command or a call run through
 * STFrameworkInvoke under a client session. handle() reads the query, finds or creates the session
 * named by the Session-Id header, runs the invoke and writes a text/plain UTF-8 reply. m_pMain is
 * shared state: it holds the session store, the limits, the thread count and the log. A stop
 * request is answered before Stop() runs, so the client still gets its OK.
 */
package com.valtatec.STFramework;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * /STFramework.s3i 요청 처리 (세션, Invoke, Stop)
 */
public class STFrameworkHandler implements HttpHandler {
	private SecureToolkitFramework m_pMain = null;				// frameworkMain
	/**
	 * Only used to tag the elapsed-time log line as HTTP or HTTPS.
	 */
	private boolean m_bIsHttps = false;							// https 서버의 handler 여부
	private SecureRandom m_random = new SecureRandom();			// session id, key 생성용

	/**
     * 생성자
     * 
     * @param  pMain     frameworkMain
     * @param  bIsHttps  https 서버의 handler 여부
	 */
	public STFrameworkHandler(SecureToolkitFramework pMain, boolean bIsHttps) {
		m_pMain = pMain;
		m_bIsHttps = bIsHttps;
	}

	/**
     * 요청 처리: "function=Stop" 이면 OK 응답 후 종료, 그 외에는 세션 확인 후 Invoke
     * 
     * @param  exchange  요청/응답
     * @return void
	 */
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// Taken first so the logged elapsed time covers the whole request, including close.
		long lStartTime = System.currentTimeMillis();
		boolean bIsStop = false;

		// Incremented before the try so the DecThreadCount in finally always balances it, even if
		// reading the query throws.
		m_pMain.IncThreadCount();
		try{
			String strQuery = GetQuery(exchange);
			// Only this exact query stops the framework; "function=Stop&x=1" goes to Invoke
			// instead.
			if(strQuery.equals("function=Stop")){
				bIsStop = true;
				SendResponse(exchange, 200, "OK");
			}
			else{
				STFrameworkSession session = GetClientSession(exchange.getRequestHeaders().getFirst("Session-Id"));
				if(session == null){
					// A null session only comes from a failed AddSession, meaning the session
					// limit is full.
					SendResponse(exchange, 503, "Session limit reached (MaxSession " + m_pMain.m_nMaxSession + ")");
				}
				else{
					// Set before SendResponse, because sendResponseHeaders fixes the headers that
					// are sent.
					exchange.getResponseHeaders().set("Session-Id", session.getSessionId());
					STFrameworkInvoke invoke = new STFrameworkInvoke(m_pMain);
					String strResult = invoke.Invoke(strQuery);
					// A nonzero error code becomes a 500 whose body is "code text", e.g. "1022
					// ..." for an unknown class.
					if(invoke.GetErrorCode() != 0)
						SendResponse(exchange, 500, invoke.GetErrorCode() + " " + invoke.GetErrorText());
					else
						SendResponse(exchange, 200, strResult == null ? "" : strResult);
				}
			}
		}
		finally{
			// 응답이 client 에 전달된 후 종료
			exchange.close();
			m_pMain.DecThreadCount();
			if(m_pMain.m_bIsElapseTrace)
				m_pMain.PrintLog(m_pMain.LOG_LEVEL_TRACE, (m_bIsHttps ? "HTTPS" : "HTTP") + " request elapsed " + (System.currentTimeMillis() - lStartTime) + " ms");
			// Stop runs after close and the count decrement, so the OK reply has already reached
			// the client.
			if(bIsStop)
				m_pMain.Stop();
		}
	}

	/**
     * 요청 querystring: POST 는 body, 그 외에는 URL 의 raw query (unescape 는 STFrameworkInvoke 에서 수행)
     * 
     * @param  exchange  요청
     * @return querystring, 없으면 ""
	 */
	private String GetQuery(HttpExchange exchange) throws IOException {
		// A POST body is read in full and decoded as UTF-8, so a body query takes the place of any
		// URL query.
		if(exchange.getRequestMethod().equalsIgnoreCase("POST"))
			return STFrameworkUtil.ToUtf8String(exchange.getRequestBody().readAllBytes());
		String strQuery = exchange.getRequestURI().getRawQuery();
		return strQuery == null ? "" : strQuery;
	}

	/**
     * client 가 보낸 Session-Id 의 세션을 갱신하거나, 없거나 만료된 경우 새 세션 생성
     * 
     * @param  strSessionId  요청 header 의 Session-Id (없으면 null)
     * @return 세션, 세션 수 초과 시 null
	 */
	private STFrameworkSession GetClientSession(String strSessionId){
		STFrameworkSession session = null;
		if(strSessionId != null){
			session = m_pMain.GetSession(strSessionId);
			if(session != null){
				// An expired session is deleted and falls through, so the client gets a fresh
				// session and a new Session-Id.
				if(session.isExpired(m_pMain.m_nSessionTimeout) == false){
					session.setAccessTime();
					return session;
				}
				m_pMain.DelSession(strSessionId);
			}
		}

		session = new STFrameworkSession();
		// Both values are 16 random bytes, giving 32 hex characters each.
		session.setData(NewRandomHex(16), NewRandomHex(16));
		if(m_pMain.AddSession(session) == false)
			return null;
		return session;
	}

	/**
     * 난수 Hex 문자열
     * 
     * @param  nSize  byte 수
     * @return Hex 문자열
	 */
	private String NewRandomHex(int nSize){
		byte[] bRandom = new byte[nSize];
		m_random.nextBytes(bRandom);
		return STFrameworkUtil.ConvertByteToHex(bRandom);
	}

	/**
     * text/plain utf-8 응답 전송
     * 
     * @param  exchange  응답
     * @param  nStatus   HTTP status
     * @param  strBody   응답 내용
     * @return void
	 */
	private void SendResponse(HttpExchange exchange, int nStatus, String strBody) throws IOException {
		byte[] bBody = STFrameworkUtil.ToUtf8ByteArray(strBody);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		// In HttpServer a length of -1 means no body, whereas 0 would mean chunked, so an empty
		// string sends no body.
		exchange.sendResponseHeaders(nStatus, bBody.length == 0 ? -1 : bBody.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bBody);
		os.close();
	}
}

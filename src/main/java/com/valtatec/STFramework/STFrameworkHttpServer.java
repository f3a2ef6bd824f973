/*
 * Runs an embedded HTTP listener that sends every request under /STFramework.s3i to an
 * STFrameworkHandler built with the framework main object and the flag false. Start and its
 * failures are logged through that object. Stop relies on the server field that only a successful
 * Start assigns.
 */
package com.valtatec.STFramework;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

/**
 * Http 서버 
 */
public class STFrameworkHttpServer {
	private HttpServer server;									// embedded http server
	private SecureToolkitFramework m_pMain = null;				// frameworkMain
	
	/**
     * 생성자
     * 
	 */
	public STFrameworkHttpServer(SecureToolkitFramework pMain) {
		m_pMain = pMain;
	}
	
	/**
     * 서버 시작
     * 
     * @param  PortNum  Http 사용 포트
     * @return          true/false
	 */
	public boolean Start(int PortNum ){
		try{
			server = HttpServer.create(new InetSocketAddress(PortNum), 0);
			server.createContext("/STFramework.s3i", new STFrameworkHandler(m_pMain, false));
			server.setExecutor(null); // creates a default executor
			server.start();
			m_pMain.PrintLog(m_pMain.LOG_LEVEL_TRACE, "Framework HTTP service successfully started");
			return true;
		}
		catch(Exception e){
			m_pMain.PrintLog(m_pMain.LOG_LEVEL_ERROR, "Failed to start framework HTTP service(" + e.toString() + ")");
			return false;
		}
	}
	
	/**
     * 서버 종료
     * 
     * @param  없음
     * @return void
	 */
	public void Stop(){
		// A delay of 0 closes the listener without waiting for running exchanges. Calling this
		// before a successful Start throws NullPointerException because server is still null.
		server.stop(0);
	}
}

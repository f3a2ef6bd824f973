/*
 * Runs the TLS counterpart of the HTTP listener. Start loads a JKS key store from the framework
 * directory, builds key and trust managers from it, and binds an HttpsServer. Its single context,
 * /STFramework.s3i, goes to an STFrameworkHandler created with the flag true. Any exception while
 * loading or binding is logged and reported as false. Stop depends on Start having assigned
 * server.
 */
package com.valtatec.STFramework;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTPS 서버 
 */
public class STFrameworkHttpsServer {
	private HttpsServer server;									// embedded https server
	private SecureToolkitFramework m_pMain = null;				// frameworkMain
	private boolean m_bIsStartOK = true;							// start ok
	
	/**
     * 생성자
     * 
	 */
	
	public STFrameworkHttpsServer(SecureToolkitFramework pMain) {	
		m_pMain = pMain;
	}
	
	/**
     * 서버 시작
     * 
     * @param  PortNum  Https 사용 포트
     * @return          true/false
	 */
	public boolean Start(int PortNum){
		
		try{
			// The key file path is the framework directory joined with the platform file separator
			// and the configured key file name.
			String strKeyFile = m_pMain.m_strFrameworkPath + System.getProperty("file.separator") + m_pMain.STFRAMEWORK_KEY_FILE;
			char[] storePass = "KEYSTORE_PASSWORD".toCharArray();
			char[] keyPass = "KEYSTORE_PASSWORD".toCharArray();
			
			FileInputStream fIn = new FileInputStream(strKeyFile);
			KeyStore keyStore = KeyStore.getInstance("JKS");

			// The finally block closes the stream even when load throws, for example on a file
			// that is not JKS. The exception then reaches the outer catch and Start returns false.
			try{
				keyStore.load(fIn, storePass);
			}
			finally{
				fIn.close();
			}

			KeyManagerFactory kmf  = KeyManagerFactory.getInstance("SunX509");
			kmf.init(keyStore, keyPass);
			// The same key store also supplies the trust material, so the trust managers accept
			// the certificates it holds.
			TrustManagerFactory tmf  = TrustManagerFactory.getInstance("SunX509");
			tmf.init(keyStore);

			server = HttpsServer.create(new InetSocketAddress(PortNum), 0);
			final SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

			// configure is called by the server for each connection being set up, not during
			// Start. It reads cipher suites, protocols and parameters from the JVM default
			// SSLContext, not from sslContext.
			server.setHttpsConfigurator(new HttpsConfigurator (sslContext) {										
				@Override
				public void configure (HttpsParameters params) {
					try {
						SSLContext c = SSLContext.getDefault();
						SSLEngine engine = c.createSSLEngine();
						params.setNeedClientAuth(false);
						params.setCipherSuites (engine.getEnabledCipherSuites());
						params.setProtocols(engine.getEnabledProtocols());

						// Once an SSLParameters object is set, it takes precedence over the
						// individual cipher, protocol and client-auth settings made just above.
						SSLParameters defaultSSLParameters = c.getDefaultSSLParameters();
						params.setSSLParameters(defaultSSLParameters);
					} 
					catch (Exception e) {
						m_bIsStartOK = false;
						m_pMain.PrintLog(m_pMain.LOG_LEVEL_ERROR, "Failed to start framework HTTPS service(" + e.toString() + ")");
					}
				}					
			});
			
			if(m_bIsStartOK == false){
				return false;
			}

			// Passes true where the plain HTTP listener passes false; the rest of the request
			// handling is shared.
			server.createContext("/STFramework.s3i", new STFrameworkHandler(m_pMain, true));
			server.setExecutor(null); // creates a default executor
			server.start();
			m_pMain.PrintLog(m_pMain.LOG_LEVEL_TRACE, "Framework HTTPS service successfully started");
			return true;
		}
		catch(Exception e){
			m_pMain.PrintLog(m_pMain.LOG_LEVEL_ERROR, "Failed to start framework HTTPS service(" + e.toString() + ")");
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
		server.stop(0);
	}
}

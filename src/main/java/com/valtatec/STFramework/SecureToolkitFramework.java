/*
 * Runs a local service that loads settings from an .ini file and a version file in a per-user
 * framework directory, starts an HTTP and an HTTPS server on the configured ports and records the
 * process ID in a .pid file. The constructor must run first because it resolves the directory and
 * reads the settings that Start then uses. Both servers receive this object and share one static
 * session map, reached only through the synchronized session methods and capped at m_nMaxSession
 * entries. Every log method opens the log file in append mode, writes and closes it on each call.
 */
package com.valtatec.STFramework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SecureToolkitFramework {

	/**
	 * These names are resolved against m_strFrameworkPath, except the log name, which Start
	 * rewrites into a date-stamped name.
	 */
	private final String STFRAMEWORK_INI_FILE    = "S3ISTFramework.ini";
	private final String STFRAMEWORK_VER_FILE    = "S3ISTFramework.ver";
	private final String STFRAMEWORK_PID_FILE    = "S3ISTFramework.pid";
	private final String STFRAMEWORK_LOG_FILE    = "S3ISTFramework.log";
	public  final String STFRAMEWORK_KEY_FILE    = "S3ISTFramework.jks";
	private final String STFRAMEWORK_DIR         = "S3ISTFramework";
	private final int    STFRAMEWORK_HTTP_PORT   = 10001;
	private final int    STFRAMEWORK_HTTPS_PORT  = 10002;
	/**
	 * Passed unchanged to each session's isExpired check when the session map is full.
	 */
	private final int    STFRAMEWORK_SESSION_TIMEOUT = 120;
	private final int    STFRAMEWORK_MAX_SESSION = 10;
	private final String STFRAMEWORK_MIN_VERSION = "1.0.0.1";
	private final String STFRAMEWORK_INVOKE_CLASS = "com.valtatec.STFramework.STFrameworkUtil";
	
	/**
	 * PrintLog writes a message only when its level is at most m_nLogLevel, so NONE (0) writes
	 * only level-0 messages and TRACE (2) writes everything.
	 */
	public  int LOG_LEVEL_NONE   = 0;
	public  int LOG_LEVEL_ERROR  = 1;
	public  int LOG_LEVEL_TRACE  = 2;

	private int     m_nThreadCount   = 0;

	public  int     m_nHttpPort     = STFRAMEWORK_HTTP_PORT;
	public  int     m_nHttpsPort    = STFRAMEWORK_HTTPS_PORT;
	public  int     m_nMaxSession   = STFRAMEWORK_MAX_SESSION;
	public  int     m_nSessionTimeout   = STFRAMEWORK_SESSION_TIMEOUT;
	public  int     m_nLogLevel     = LOG_LEVEL_ERROR;
	public  boolean m_bIsElapseTrace = true;
	public  boolean m_bIsVersionCheck = false;
	public  String[] m_listInvokeClass = { STFRAMEWORK_INVOKE_CLASS };	// Invoke 가능한 class 목록
	
	/**
	 * Until Start runs this is a bare name, so StartLog or PrintLog called earlier writes relative
	 * to the working directory.
	 */
	private String  m_strLogFile    = STFRAMEWORK_LOG_FILE;
	public  String  m_strVersion    = STFRAMEWORK_MIN_VERSION;
	public  String  m_strFrameworkPath = null;

	private STFrameworkHttpServer  m_httpServer  = null;
	private STFrameworkHttpsServer m_httpsServer = null;
	
	/**
	 * Static, so every instance shares one map, and each constructor call clears it.
	 */
	private static Map<String, STFrameworkSession> m_sessionList = new HashMap<String, STFrameworkSession>();
	
	public SecureToolkitFramework()
	{
		// The path must be resolved before GetProperties and GetVersion, because both read their
		// files from it.
		m_strFrameworkPath = GetFrameworkPath();
        GetProperties();
        GetVersion();
        m_sessionList.clear();
	}
	
	synchronized void IncThreadCount()
	{
		m_nThreadCount++;
	}
	
	synchronized void DecThreadCount()
	{
		m_nThreadCount--;
	}
	
	/**
	 * Returns false only when the map is full and no stored session has expired. When the map is
	 * full, a session reusing a stored ID goes through the same check.
	 */
	synchronized boolean AddSession(STFrameworkSession session)
	{
		String[] listSessionId;
		
    	// 저장 가능한 공간이 있는 경우
    	if ( m_sessionList.size() < m_nMaxSession )
    	{
    		// session 저장
    		m_sessionList.put(session.getSessionId(), session);
    		return true;
    	}
		
    	// The keys are copied into an array before any removal, because removing from the map
    	// while iterating its key set would throw ConcurrentModificationException.
    	listSessionId = new String[ m_sessionList.size() ];
    	Set<String> key = m_sessionList.keySet();
    	int i    = 0;
    	for( Iterator<String> iterator = key.iterator(); iterator.hasNext(); )
    	{
    		String sessionId = iterator.next();
    		listSessionId[i++] = sessionId;
    	}
    	
    	// Example: with the cap at 10, 10 stored sessions and 2 of them expired, this pass removes
    	// those 2, and the check below stores the new session as the 9th.
    	for ( i = 0; i < listSessionId.length; i++ )
    	{
    		// session expired 확인
    		if ( m_sessionList.get(listSessionId[i]).isExpired(m_nSessionTimeout) )
    		{
    			// session 삭제
    			m_sessionList.remove(listSessionId[i]);
    		}
    	}
    	
    	if ( m_sessionList.size() < m_nMaxSession )
    	{
    		// session 저장
    		m_sessionList.put(session.getSessionId(), session);
    		return true;
    	}
    	
    	return false;
	}
	
	synchronized void DelSession(String sessionId)
	{
		m_sessionList.remove(sessionId);
	}
	
	synchronized STFrameworkSession GetSession(String sessionId)
	{
		return m_sessionList.get(sessionId);
	}
	
	public int GetThreadCount()
	{
		return m_nThreadCount;
	}
	
	/**
	 * A missing or empty key keeps the field's default. LogLevel falls back to LOG_LEVEL_ERROR and
	 * ElapseTrace to false, even though that field starts as true. InvokeClass lists, comma
	 * separated, the classes that Invoke may call. A non-numeric value is only warned of, and it
	 * and the keys after it keep their defaults.
	 */
	public void GetProperties()
	{
		Properties p  = new Properties();
		
		try {
			// Any failure here or in a later parseInt skips all remaining keys, and the fields
			// keep whatever values they already have.
			FileInputStream fis = new FileInputStream( m_strFrameworkPath + System.getProperty("file.separator") + STFRAMEWORK_INI_FILE );
			p.load(fis);
			fis.close();
			String tmp = p.getProperty("HttpPort");
			if ( tmp != null && ( ! tmp.equals("") ) )
			{
				 m_nHttpPort  = Integer.parseInt(tmp);
			}
			tmp = p.getProperty("HttpsPort");
			if ( tmp != null && ( ! tmp.equals("") ) )
			{
				 m_nHttpsPort = Integer.parseInt(tmp);
			}
			tmp = p.getProperty("MaxSession");
			if ( tmp != null && ( ! tmp.equals("") ) )
			{
				 m_nMaxSession = Integer.parseInt(tmp);
			}
			tmp = p.getProperty("SessionTimeout");
			if ( tmp != null && ( ! tmp.equals("") ) )
			{
				 m_nSessionTimeout = Integer.parseInt(tmp);
			}
			tmp = p.getProperty("LogLevel");
			if ( tmp != null && ( ! tmp.equals("") ) )
			{
				 m_nLogLevel = Integer.parseInt(tmp);
				 // A value above LOG_LEVEL_TRACE is cut down to it, while a value below
				 // LOG_LEVEL_NONE is kept as read.
				 if ( m_nLogLevel > LOG_LEVEL_TRACE )
					 m_nLogLevel = LOG_LEVEL_TRACE;
			}
			else
			{
				 m_nLogLevel = LOG_LEVEL_ERROR;
			}
			tmp = p.getProperty("ElapseTrace");
			if ( tmp != null && ( ! tmp.equals("") ) )
			{
				if ( tmp.equals("N") || tmp.equals("n") )
					m_bIsElapseTrace = false;
				else
					m_bIsElapseTrace = true;
			}
			else
			{
				m_bIsElapseTrace = false;
			}
			tmp = p.getProperty("InvokeClass");
			if ( tmp != null && ( ! tmp.trim().equals("") ) )
			{
				// The regex also strips spaces around each comma, so " A , B ,C " becomes the
				// three names A, B and C.
				m_listInvokeClass = tmp.trim().split("\\s*,\\s*");
			}
		} catch (NumberFormatException e) {
			System.out.println("Warning : Invalid number in property file");
			System.out.println(e.getMessage());
		} catch (FileNotFoundException e) {
			System.out.println("Warning : Property file not found");
			System.out.println(e.getMessage());
		} catch (IOException e) {
			System.out.println("Warning : Error occurred while reading property file");
			System.out.println(e.getMessage());
		}
	}
	
	public void GetVersion()
	{
		Properties p  = new Properties();
		
		try {
			FileInputStream fis = new FileInputStream( m_strFrameworkPath + System.getProperty("file.separator") + STFRAMEWORK_VER_FILE );
			p.load(fis);
			fis.close();
			String tmp = p.getProperty("Version");
			if ( tmp != null && ( ! tmp.equals("") ) )
			{
				m_strVersion = tmp;
			}
		} catch (FileNotFoundException e) {
			System.out.println("Warning : Version file not found");
			System.out.println(e.getMessage());
		} catch (IOException e) {
			System.out.println("Warning : Error occurred while reading Version file");
			System.out.println(e.getMessage());
		}
	}
	
	public void PutPID()
	{
		// Any existing PID file is deleted first, so if the write below fails, no older PID file
		// is left behind.
		File file     = new File( m_strFrameworkPath + System.getProperty("file.separator") + STFRAMEWORK_PID_FILE );  
	    if( file.isFile() )
	    {  
	        file.delete();  
	    }
	    
	    FileOutputStream fos = null;  
		String strTmp = ManagementFactory.getRuntimeMXBean().getName();

	    try {
			// The runtime name is commonly "pid@host", and the text before '@' is kept. If there
			// is no '@', substring throws, the exception is ignored and no file is written.
			String strPID = strTmp.substring(0, strTmp.indexOf("@") );
		    fos = new FileOutputStream( file );  
			fos.write( strPID.getBytes() );  
	        fos.close();
		} catch (Exception e) {
			// ignore...
		} finally {  
	        try {  
	            if(fos != null)  
	                fos.close();  
	        } catch (Exception ex) {  
	           // ignore...
	        }  
	    }
	}
	
	public void DelPID()
	{
		File file     = new File( m_strFrameworkPath + System.getProperty("file.separator") + STFRAMEWORK_PID_FILE );  
	    if( file.isFile() )
	    {  
	        file.delete();  
	    }
	}
	
	public String GetFrameworkPath()
	{
		// Only the part before the first dot counts: "5.1" gives 5 and "10.0" gives 10. A part
		// that is not an integer makes parseInt throw out of the constructor.
		String strOSVersion = System.getProperty("os.version");
		String strOSMajor = null;
		int i = strOSVersion.indexOf(".");
		
		if ( i < 0 ) strOSMajor = strOSVersion;
		else strOSMajor = strOSVersion.substring(0, i);
		
		String strFrameworkPath = null;
		String strSep = System.getProperty("file.separator");
		
		if ( Integer.parseInt(strOSMajor) < 6 ) 
		{
			// Example: a major of 5 with WINDIR set to "C:\WINDOWS" takes drive letter C and gives
			// "C:\Program Files\S3ISTFramework".
			String strTmp = System.getenv("WINDIR");
			if ( strTmp == null )
				strTmp = System.getenv("SYSTEMROOT");
				
			if ( strTmp == null )
				strFrameworkPath = System.getProperty("user.dir");
			else
			    strFrameworkPath = strTmp.substring(0, 1) + ":" + strSep + "Program Files" + strSep + STFRAMEWORK_DIR;
		}
		else
		{
			String strTmp = System.getProperty("user.home");
			if ( strTmp != null )
                strTmp += strSep + "AppData" + strSep + "LocalLow";
			
			if ( strTmp == null )
				strFrameworkPath = System.getProperty("user.dir");
			else
                strFrameworkPath = strTmp + strSep + STFRAMEWORK_DIR;
		}
        
		return strFrameworkPath;
	}
	
    /**
     * With true the result is "YYYY/MM/DD HH:MM:SS", and with false it is "YYYYMMDDHHMMSS". Each
     * field from month onward is padded to two digits.
     */
    public String GetLocalDateTime(boolean bIsFormat)
	{
		int n = 0;
		String dateSep = "/";
		String timeSep = ":";
    	String strOut = "";
    	Calendar now = Calendar.getInstance();
    	
    	strOut += now.get(Calendar.YEAR);
    	if ( bIsFormat ) strOut += dateSep;
    	
    	// Calendar.MONTH counts from 0, so 1 is added: January gives 0 + 1 = 1, written as "01".
    	n = now.get(Calendar.MONTH) + 1;
    	if ( n < 10 ) strOut += "0";  
    	strOut += n;
    	if ( bIsFormat ) strOut += dateSep;
    	
    	n = now.get(Calendar.DAY_OF_MONTH);
    	if ( n < 10 ) strOut += "0";
    	strOut += n;
    	if ( bIsFormat ) strOut += " ";

    	n = now.get(Calendar.HOUR_OF_DAY);
    	if ( n < 10 ) strOut += "0";
    	strOut += n;
    	if ( bIsFormat ) strOut += timeSep;
    	
    	n = now.get(Calendar.MINUTE);
    	if ( n < 10 ) strOut += "0";
    	strOut += n;
    	if ( bIsFormat ) strOut += timeSep;
    	
    	n = now.get(Calendar.SECOND);
    	if ( n < 10 ) strOut += "0";
    	strOut += n;
    	
    	return strOut;
    }
    
    /**
     * Writes to a fixed absolute path that does not depend on m_strFrameworkPath or m_strLogFile,
     * and ignores the log level.
     */
    public void TempLog(String strLog)
    {
    	FileWriter filew = null;  
    	String strLineSep = System.getProperty("line.separator");

		try
		{
		    filew  = new FileWriter( "C:\\Temp\\S3ISTFramework.log", true );
		    filew.write( strLog + strLineSep );
		}
		catch(Exception e)
		{
	    	System.out.println("Warning : Log file open failed(" + e.getMessage() + ")");
		}
		finally
		{
			try
			{
				if( filew != null ) filew.close();
			}
			catch(Exception e)
			{
				// ignore.
			}
		}
    }
    
	public void StartLog()
	{
		FileWriter filew = null;  
		String strLineSep = System.getProperty("line.separator");

		try
		{
		    filew  = new FileWriter( m_strLogFile, true );
		    filew.write("#######################################################" + strLineSep);
		    filew.write(GetLocalDateTime(true) + " : " + "SecureToolkitFramework START" + strLineSep);
		    filew.write("#######################################################" + strLineSep);
		}
		catch(Exception e)
		{
	    	System.out.println("Warning : Log file open failed(" + e.getMessage() + ")");
		}
		finally
		{
			try
			{
				if( filew != null ) filew.close();
			}
			catch(Exception e)
			{
				// ignore.
			}
		}
	}

	public void StopLog()
	{
		FileWriter filew = null;  
		String strLineSep = System.getProperty("line.separator");

		try
		{
		    filew  = new FileWriter( m_strLogFile, true );
		    filew.write("#######################################################" + strLineSep);
		    filew.write(GetLocalDateTime(true) + " : " + "SecureToolkitFramework STOP" + strLineSep);
		    filew.write("#######################################################" + strLineSep);
		}
		catch(Exception e)
		{
	    	System.out.println("Warning : Log file open failed(" + e.getMessage() + ")");
		}
		finally
		{
			try
			{
				if( filew != null ) filew.close();
			}
			catch(Exception e)
			{
				// ignore.
			}
		}
	}

	public void PrintLog(int Level, String strLog)
	{
		FileWriter filew = null;
		String strLine = null;
		String strLineSep = System.getProperty("line.separator");

		// Example: at the default level 1, TRACE (2) messages return here and only ERROR-level
		// lines are written.
		if( Level > m_nLogLevel ) return;
		
		try
		{
		    filew  = new FileWriter( m_strLogFile, true );
		    strLine = GetLocalDateTime(true) + " "; 
		    // Only LOG_LEVEL_ERROR is tagged [WARN], and every other level, including 0, is tagged
		    // [INFO].
		    if ( Level == LOG_LEVEL_ERROR )
		    	strLine += "[WARN] ";
		    else
		    	strLine += "[INFO] ";
		    strLine += strLog + strLineSep;
		    filew.write( strLine );
		}
		catch(Exception e)
		{
	    	System.out.println("Warning : Log file open failed(" + e.getMessage() + ")");
		}
		finally
		{
			try
			{
				if( filew != null ) filew.close();
			}
			catch(Exception e)
			{
				// ignore.
			}
		}
	}
	
	/**
	 * Deletes the PID file and writes the STOP banner whether or not stopping the servers threw.
	 * It then ends the JVM with status 1, so nothing runs after this call.
	 */
	synchronized void Stop()
	{
		try
		{
			if ( m_httpServer != null )  m_httpServer.Stop();
			if ( m_httpsServer != null ) m_httpsServer.Stop();
		} 
		catch (Exception e) 
		{
			PrintLog(LOG_LEVEL_ERROR, "Failed to stop framework:" + e.getMessage() + ")");
		}
		
		DelPID();
		StopLog();
		System.exit(1);
	}
	
	public void Start()
	{
		// The dot is escaped because split takes a regex. With a four-digit year, the first 8
		// characters of the timestamp are YYYYMMDD, so the result is "S3ISTFramework_YYYYMMDD.log"
		// in the framework directory.
		String[] logFile = STFRAMEWORK_LOG_FILE.split("\\.");
		m_strLogFile = m_strFrameworkPath + System.getProperty("file.separator") + logFile[0] + "_" + 
		               GetLocalDateTime(false).substring(0, 8) + "." + logFile[1];
		StartLog();
        // Logged at TRACE, so these lines appear only when LogLevel is 2 or higher.
        PrintLog( LOG_LEVEL_TRACE, "version = "         + m_strVersion );
        PrintLog( LOG_LEVEL_TRACE, "file.encoding = "   + System.getProperty("file.encoding") );
        PrintLog( LOG_LEVEL_TRACE, "default charset = " + Charset.defaultCharset() );
		
		m_httpServer = new STFrameworkHttpServer(this);
		if ( !m_httpServer.Start(m_nHttpPort) )
		{
			StopLog();
			System.exit(1);
		}
		
		m_httpsServer = new STFrameworkHttpsServer(this);
		// If HTTPS fails, the already running HTTP server is stopped before exit. Neither failure
		// path writes a PID file.
		if ( !m_httpsServer.Start(m_nHttpsPort) )
		{
			m_httpServer.Stop();
			StopLog();
			System.exit(1);
		}
		
		// Written only after both servers have started, so a PID file is present only while both
		// servers were started successfully.
		PutPID();
	}
	
	public static void main(String[] args) 
	{
		SecureToolkitFramework fwk = new SecureToolkitFramework();
		fwk.Start();
	}
	
}

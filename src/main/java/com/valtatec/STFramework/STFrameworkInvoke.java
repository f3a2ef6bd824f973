/*
 * Turns a query string into a reflective Java method call. Invoke splits the string on '&',
 * unescapes each value and stores the name/value pairs in m_queryMap. class and function pick the
 * target, and p1..pN carry typed arguments written as type:value. The class must appear in the
 * main object's m_listInvokeClass before it is loaded. Every failure goes through SetError, which
 * records the code and text, logs, clears the map and returns null. The map and error fields
 * belong to the object, so one instance should not serve concurrent calls.
 */
package com.valtatec.STFramework;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 *	Invoke 호출을 담당하는 클래스 
 */
 public class STFrameworkInvoke {	
	private  Map<String , String> m_queryMap = new HashMap<String , String>();	// 파라메터 값 
	private int m_nErrorCode = 0;
	private String m_strErrorText = null;
	
	private SecureToolkitFramework m_pMain = null;		
					
	/**
	* Invoke 생성자
	* @param		SecureToolkitFramework pMain
	*/ 	
	
	public STFrameworkInvoke(SecureToolkitFramework pMain){
		m_pMain = pMain;
	}
	
	/**
	 * Returns null so that callers can write return SetError(...) and hand back null as the failed
	 * result. The code and text stay set until the next error overwrites them.
	 */
	public String SetError(int nErrorCode, String strErrorText){
		m_nErrorCode = nErrorCode;
		m_strErrorText = strErrorText;
		m_pMain.PrintLog(m_pMain.LOG_LEVEL_ERROR, "Invoke : Error [" + m_strErrorText + "]");
		if(m_queryMap.isEmpty() == false){
			m_queryMap.clear();
		}
		return null;
	}

	/**
	* invoke error code get 함수
	* @return 마지막 에러코드
	*/
	public int GetErrorCode(){
		return m_nErrorCode;
	}
	
	/**
	* invoke error text get 함수
	* @return 마지막 에러코드 문자열(인간이해용)
	*/	
	public String GetErrorText(){
		return m_strErrorText;
	}	

   /** 
	* unescape 
    * @param   String value
    * @return  변환된 값
    */
  public String UnescapeJS(String strValue){
   		// If no JavaScript engine is registered, getEngineByName yields null. The resulting
   		// exception is reported as error 1027 with a null return.
   		String strReturn = null;  

 				try{
 					ScriptEngineManager factory = new ScriptEngineManager();
 					ScriptEngine engine = factory.getEngineByName("JavaScript");
 					// 값은 변수로 전달하여 JavaScript unescape() 수행
 					engine.put("strValue", strValue);
 					strReturn = (String)engine.eval("unescape(strValue)");
					strReturn = STFrameworkUtil.ToUtf8String(strReturn); // utf-8 기본 설정
 				}
 				catch(Exception e){	
 					return SetError(1027, "Escaped QueryString conversion failed [" + e.toString() + "]");	
 				}
 		return strReturn;		
   }				
									
	/**
	 * Invoke 처리 함수
	 * @param  src  리퀘스트 
	 * @return 리턴 값
	 */
	public String Invoke(String src){
		m_pMain.PrintLog(m_pMain.LOG_LEVEL_TRACE, "Invoke : [" + src + "]");
		
		String strClassName = null;
		Class<?> invokeClass = null;
		String strFunctionName = null;
		Method invokeMethod = null;
		Object classInstance = null;
		String strResult = null;
		int nParamCount = 0;
		// An empty src splits into one empty entry, which has no '=' and fails with 1025.
		String[] listQuery = src.split("\\&");
		
		if(m_queryMap.isEmpty() == false){
			m_queryMap.clear();
		}
		
		for(int i = 0; i < listQuery.length; i++){
			// Only the first '=' separates name from value, so a value may itself contain '='.
			int n = listQuery[i].indexOf("=");			
			if(n < 0)
				return SetError(1025, "Invalid querystring [" + listQuery[i] + "]");

			String[] strTmp = new String[2];
			strTmp[0] = listQuery[i].substring(0, n);
			
			// unespace 수행 (utf-8 형식으로)
			strTmp[1] = UnescapeJS(listQuery[i].substring(n+1));
			if(strTmp[1] == null){
				return null;
			}

			// A repeated name overwrites the earlier value and leaves the map one entry smaller,
			// which lowers nParamCount below.
			m_queryMap.put(strTmp[0], strTmp[1]);
			m_pMain.PrintLog(m_pMain.LOG_LEVEL_TRACE, "Invoke : " + strTmp[0] + "=" + strTmp[1]);
		}
		
		// class name 추출
		strClassName = m_queryMap.get("class");		
		if(strClassName == null)
			return SetError(1022, "No class name");	
			
		m_pMain.PrintLog(m_pMain.LOG_LEVEL_TRACE, "Invoke : class [" + strClassName + "]");

		// Invoke할 method 이름 존재 체크
		strFunctionName = m_queryMap.get("function");		
		if(strFunctionName == null)
			return SetError(1024, "No function name");	
		
		m_pMain.PrintLog(m_pMain.LOG_LEVEL_TRACE, "Invoke : function [" + strFunctionName + "]");

		// class, function 이외의 항목은 파라메터(p1, p2, ...)
		nParamCount = m_queryMap.size() - 2;
		Class<?>[] paramClass = null;
		Object[] paramObject = null;

		// param 값에 대한 처리 
		if(nParamCount > 0){
			paramClass = new Class[nParamCount];
			paramObject = new Object[nParamCount];
			
			try{
			
				for(int i = 1; i <= nParamCount; i++){	
					String strParam = m_queryMap.get("p" + i);			
					if(strParam == null)
						return SetError(1025, "invalid parameter : p" + i + " not found");	
					
					// 파라메터의 type 및 값 분리
					int j = strParam.indexOf(":");
					if(j < 0)
						return SetError(1025, "invalid parameter : p" + i + " Type not found");
					String[] param = new String[2];
					param[0] = strParam.substring(0,j);
					param[1] = strParam.substring(j+1);
					
					// String 이외의 타입 처리
					if(param[0].equals("int")){						
						if(param.length < 2)
							return SetError(1025, "int parameter is null");
						paramClass[i-1] = Integer.TYPE;
						// A non-numeric int value throws NumberFormatException, which the catch
						// below reports as 1026.
						paramObject[i-1] = Integer.parseInt(param[1]);												
					}
					else if(param[0].equals("boolean")){						
						if(param.length < 2)
							return SetError(1025, "boolean parameter is null");
						paramClass[i-1] = Boolean.TYPE;
						// Boolean.parseBoolean never throws. Anything other than a
						// case-insensitive true becomes false.
						paramObject[i-1] = Boolean.parseBoolean(param[1]);
					}
					else{
						paramClass[i-1] = String.class;
						if(param.length < 2)
							paramObject[i-1] = "";
						else
							if(param[1].compareToIgnoreCase("null") == 0){
								// A value equal to null, ignoring case, is passed as a Java null
								// instead of as text.
								paramObject[i-1] = null;
							}
							else
								paramObject[i-1] = param[1];
					}				
				}
				
			}		
			catch(Exception e){
				return SetError(1026, "type conversion failed : " + e.toString());					
			}
		}

		// 설정(InvokeClass)에 있는 class 만 로딩
		if(Arrays.asList(m_pMain.m_listInvokeClass).contains(strClassName) == false)
			return SetError(1022, "class[" + strClassName + "] not allowed");

		// class 로딩
		try{
			// The allow-list check runs before Class.forName, so this method never loads or
			// initialises an unlisted class.
			invokeClass = Class.forName(strClassName);
		}
		catch(Exception e){
			return SetError(1022, "class[" + strClassName + "] not found : " + e.toString());	
		}
		m_pMain.PrintLog(m_pMain.LOG_LEVEL_TRACE, "Invoke : class loading OK.");
			
		// Call function 생성
		try{	
			// getMethod finds only public methods, including inherited ones, whose parameter types
			// match paramClass exactly. A null paramClass, left when there are no parameters,
			// selects a method with no arguments.
			invokeMethod = invokeClass.getMethod(strFunctionName, paramClass);
		}	
		catch(Exception e){
			return SetError(1024, "method[" + strFunctionName + "] not found : " + e.toString());	
		}
		m_pMain.PrintLog(m_pMain.LOG_LEVEL_TRACE, "Invoke : function loading OK.");
			
		// static function이 아닐 경우에만 class instance 생성
		if(Modifier.isStatic(invokeMethod.getModifiers()) == false){
			try{			
			   // Class.newInstance needs an accessible no-argument constructor. Anything it
			   // throws, including checked exceptions from the constructor, lands in this catch as
			   // 1023.
			   classInstance = invokeClass.newInstance();
			}	
			catch(Exception e){
				return SetError(1023, "class[" + strClassName + "] new instance failed : " + e.toString());	
			}			
			m_pMain.PrintLog(m_pMain.LOG_LEVEL_TRACE, "Invoke : class instance create OK.");
		}
		
		// Call function 실행
		try{			
			m_pMain.PrintLog(m_pMain.LOG_LEVEL_TRACE, "Invoke : function call start [" + strFunctionName + "]");
			// For a static method classInstance stays null, which invoke ignores. The result is
			// cast to String, so a method returning another type fails here with
			// ClassCastException and error 1027. An exception thrown inside the target arrives
			// wrapped in InvocationTargetException.
			strResult = (String)invokeMethod.invoke(classInstance, paramObject);
			m_pMain.PrintLog(m_pMain.LOG_LEVEL_TRACE, "Invoke : function call end return = [" + strResult + "]");					
		}				
		catch(Exception e){
			e.printStackTrace();
			return SetError(1027, "Invoke failed : " + e.toString());					
		}
			
		return strResult;	
	}
}

/*
 * Holds one session's id, key and the time of its last use in milliseconds. setData fills all
 * three fields. setAccessTime refreshes the time on each use, and isExpired compares the idle time
 * against a limit given in seconds.
 */
package com.valtatec.STFramework;

/**
 *	세션 정보 (id, key, 최종 접근시간)
 */
 public class STFrameworkSession {	
	private String sessionId = null;
	private String sessionKey = null;
	private long accessTime = 0;

	/**
	* 초기 세션과 키의 생성
	* 
	* 하위 entity 에 생성된 후에 호출됨
	* 
	*/
	public void setData(String id, String key){
		sessionId = id;
		sessionKey = key;
		accessTime = System.currentTimeMillis();
	}
	
	/**
	* 세션id 의 생성
	* 
	* 하위 entity 에 생성된 후에 호출됨
	* 
	*/
	public void setSessionId(String id){
		sessionId = id;
	}

	/**
	* 세션key의 생성
	* 
	* 하위 entity 에 생성된 후에 호출됨
	* 
	*/	
	public void setSessionKey(String key){
		sessionKey = key;
	}
	
	/**
	* 접근시간 갱신(최초에는 setData()에 의해 생성됨)
	*/
	public void setAccessTime(){
		accessTime = System.currentTimeMillis();
	}
	
	/**
	* 세션 id 값 리턴
	* @return 세션id
	*/	
	public String getSessionId(){
		return sessionId;
	}
	
	/**
	* 세션 key 값 리턴
	* @return 세션 key
	*/	
	public String getSessionKey(){
		return sessionKey;
	}
	
	/**
	* 최종 접근시간과 만료시간과 비교하여 유효성 여부 확인 
	* @param limit 만료시간(초)
	* @return true 유효하지 않음, false 유효함	
	*/	
	public boolean isExpired(int limit){
		// Whole seconds are truncated, and an idle time equal to the limit still counts as valid.
		// With limit 60, 60999 ms idle gives 60 and false, while 61000 ms gives 61 and true. A
		// session never given a time keeps accessTime 0 and counts as long expired.
		long diffmillis = System.currentTimeMillis() - accessTime;
		int diffsecond = (int)(diffmillis/1000);
		if( diffsecond > limit )
			return true;
		else
			return false;	
	}
}

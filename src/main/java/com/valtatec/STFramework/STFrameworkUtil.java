/*
 * Stateless static helpers used across the framework. They pad numbers and strings to a fixed
 * width, encode and decode hex, and convert to and from UTF-8. They also look up one value in an
 * '&'-separated query string, insert a separator at fixed intervals, and return SHA-256 digests as
 * hex. Failures come back as null or as an exception to the caller; nothing is logged here.
 * STFrameworkInvoke passes every unescaped parameter value through ToUtf8String.
 */
package com.valtatec.STFramework;

import java.security.MessageDigest;
import java.util.regex.Pattern;

/** 
 * 문자열 / byte 변환 유틸리티
 */
public class STFrameworkUtil {

	// 정수 & 문자열 -> ZeroPadding Left
	public static String ZeroPaddingLeft(int nData, int nSize){
		// Prepends nSize minus the text length in zeros. Text already at least nSize long is
		// returned unchanged and never cut. For 42 with width 5 the loop runs three times and
		// gives 00042.
		String strData = Integer.toString(nData);
		String strOut = "";
		int nDataSize = strData.length();
		for(int i = 0; i < nSize - nDataSize; i++){
			strOut += "0";
		}
		strOut += strData;
		strData = null;
		return strOut;
	}
	
	public static String ZeroPaddingLeft(long nData, int nSize){
		String strData = Long.toString(nData);
		String strOut = "";
		int nDataSize = strData.length();
		for(int i = 0; i < nSize - nDataSize; i++){
			strOut += "0";
		}
		strOut += strData;
		strData = null;
		return strOut;
	}
	
	public static String ZeroPaddingLeft(String strData, int nSize){
		String strOut = "";
		int nDataSize = strData.length();
		for(int i = 0; i < nSize - nDataSize; i++){
			strOut += "0";
		}
		strOut += strData;
		return strOut;
	}
	
	// 정수 & 문자열 -> ZeroPadding Right
	public static String ZeroPaddingRight(int nData, int nSize){
		// The Right variants put the fill after the text instead, so 42 with width 5 becomes
		// 42000.
		String strData = Integer.toString(nData);
		String strOut = "";
		int nDataSize = strData.length();
		for(int i = 0; i < nSize - nDataSize; i++){
			strOut += "0";
		}
		strOut = strData + strOut;
		strData = null;
		return strOut;
	}
	
	public static String ZeroPaddingRight(long nData, int nSize){
		String strData = Long.toString(nData);
		String strOut = "";
		int nDataSize = strData.length();
		for(int i = 0; i < nSize - nDataSize; i++){
			strOut += "0";
		}
		strOut = strData + strOut;
		strData = null;
		return strOut;
	}
	
	public static String ZeroPaddingRight(String strData, int nSize){
		String strOut = "";
		int nDataSize = strData.length();
		for(int i = 0; i < nSize - nDataSize; i++){
			strOut += "0";
		}
		strOut = strData + strOut;
		return strOut;
	}
	
	// 정수 & 문자열 -> Blank Padding Left
	public static String BlankPaddingLeft(int nData, int nSize){
		// Same scheme as the zero padding but filled with spaces, so 7 at width 3 becomes two
		// spaces followed by 7.
		String strData = Integer.toString(nData);
		String strOut = "";
		int nDataSize = strData.length();
		for(int i = 0; i < nSize - nDataSize; i++){
			strOut += " ";
		}
		strOut += strData;
		strData = null;
		return strOut;
	}
	
	public static String BlankPaddingLeft(long nData, int nSize){
		String strData = Long.toString(nData);
		String strOut = "";
		int nDataSize = strData.length();
		for(int i = 0; i < nSize - nDataSize; i++){
			strOut += " ";
		}
		strOut += strData;
		strData = null;
		return strOut;
	}
	
	public static String BlankPaddingLeft(String strData, int nSize){
		String strOut = "";
		int nDataSize = strData.length();
		for(int i = 0; i < nSize - nDataSize; i++){
			strOut += " ";
		}
		strOut += strData;
		return strOut;
	}
	
	// 정수 & 문자열 -> Blank Padding Right
	public static String BlankPaddingRight(int nData, int nSize){
		String strData = Integer.toString(nData);
		String strOut = "";
		int nDataSize = strData.length();
		for(int i = 0; i < nSize - nDataSize; i++){
			strOut += " ";
		}
		strOut = strData + strOut;
		strData = null;
		return strOut;
	}
	
	public static String BlankPaddingRight(long nData, int nSize){
		String strData = Long.toString(nData);
		String strOut = "";
		int nDataSize = strData.length();
		for(int i = 0; i < nSize - nDataSize; i++){
			strOut += " ";
		}
		strOut = strData + strOut;
		strData = null;
		return strOut;
	}
	
	public static String BlankPaddingRight(String strData, int nSize){
		String strOut = "";
		int nDataSize = strData.length();
		for(int i = 0; i < nSize - nDataSize; i++){
			strOut += " ";
		}
		strOut = strData + strOut;
		return strOut;
	}	
	
	/**
	 * Indexed by a 4-bit value from 0 to 15; ConvertByteToHex is its only reader in this class.
	 */
	public static final byte[] HEX_TO_CHAR_MAP = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 
								   			 0x38, 0x39, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66 }; //-- 0,1,2,3,4,5,6,7,8,9,a,b,c,d,e,f 

	/** 
	 * byte[] -> HexString
	 * 
	 * 1. 0xF0 -> 0F -> 0 -> 0x30
	 * 
	 * @param   bIn byte[]
	 * @return  Hex 문자열
	 */
	public static String ConvertByteToHex(byte[] bIn){
		byte[] bOut = new byte[bIn.length * 2];
		String strOut = null;
		
		int j = 0;
		
		for(int i = 0; i < bIn.length; i++){						
			// Masking before the shift keeps the index within 0..15 for negative bytes, whose int
			// promotion carries sign bits. Byte 0x3C yields indices 3 and 12, and every input byte
			// becomes two output characters.
			bOut[j++] = HEX_TO_CHAR_MAP[(bIn[i] & 0xf0) >> 4];
			bOut[j++] = HEX_TO_CHAR_MAP[bIn[i] & 0x0f];
		}
		
		strOut = new String(bOut);
		bOut = null;
		return strOut;
	}
	
	/** 
	 * HexString -> byte[]
	 * 
	 * @param   strIn 문자열
	 * @return  원본 byte[]
	 */
	public static byte[] ConvertHexToByte(String strIn)	{
		// An odd-length input drops its last character, and a pair that is not hex throws
		// NumberFormatException to the caller. Each pair parses to 0..255 and the cast keeps its
		// low 8 bits, so ff becomes -1.
		byte[] bOut = new byte[strIn.length() / 2];
		
		for(int i = 0; i < bOut.length; i++){ 
			bOut[i] = (byte)Integer.parseInt(strIn.substring(i*2, (2*i)+2), 16);
		}
		return bOut;
	}
	
	/** 
	 * 문자열 -> UTF8
	 * 
	 * @param strIn 
	 * @return 출력 str
	 */
	public static String ToUtf8String(String strIn){
		byte[] bTmp = null;
		String strOut = null;
		
		try{
			// Encoding and then decoding returns an equal string for well-formed text. Only
			// unpaired surrogates change, because getBytes replaces them. A null input throws
			// inside the try and comes back as null.
			bTmp = strIn.getBytes("utf-8");
			strOut = new String(bTmp, "utf-8");
		}
		catch(Exception e){
			strOut = null;
		}
		bTmp = null;	
		
		return strOut;
	}
	
	/** 
	 * byte[] -> UTF8 str 
	 * 
	 * @param bIn
	 * @return 출력 str
	 */
	public static String ToUtf8String(byte[] bIn){
		String strOut = null;
		
		try{
			// The String constructor replaces malformed UTF-8 instead of failing, so only a null
			// array reaches the catch.
			strOut = new String(bIn, "utf-8");
		}
		catch(Exception e){
			strOut = null;
		}
		return strOut;
	}
	
	/** 
	 * 문자열 -> UTF8
	 * 
	 * @param strIn 문자열
	 * @return 출력 byte[]
	 */
	public static byte[] ToUtf8ByteArray(String strIn){
		byte[] bTmp = null;
		
		try{
			// A null string makes getBytes throw, so the result is null.
			bTmp = strIn.getBytes("utf-8");
		}	
		catch(Exception e){
			bTmp = null;
		}
		
		return bTmp;
	}	
	
	/**
	 * 주어진 querystring 값에 대하여 parameter 별로 분리하여 찾아주는 함수
	 * 
	 * @param src querystring
	 * @return  찾은 값
	 */	
	public static String GetStringFromQueryString(String src, String varible){
		String[] strList = null;
		String[] strVal = null;
		String strRet = null;
		
		if(src == null || src.length() == 0)
			return null;
		
		// Prefixing '&' lets the first pair match the same '&name=' separator as the others, and
		// Pattern.quote keeps regex characters in the name literal. For src a=1&b=2 and name b,
		// the split gives [&a=1, 2] and the value is 2. Only the first occurrence is used. A name
		// whose only occurrence is the last pair with an empty value returns null, because split
		// drops trailing empty strings.
		strList = ("&" + src).split("&" + Pattern.quote(varible) + "=");
		if(strList.length == 1){
			strList = null;
			return null;
		}
			
		// A present but empty value followed by another pair returns an empty string, not null.
		strVal = strList[1].split("\\&");
		strList = null;
		strRet = strVal[0];
		strVal = null;
		return strRet;
	}
	
	/**
	 * 주어진 querystring 값에 대하여 parameter 별로 분리하여 찾아주는 함수
	 * 
	 * @param src querystring
	 * @return  찾은 값
	 */	
	public static int GetIntegerFromQueryString(String src, String varible){
		String[] strList = null;
		String[] strVal = null;
		int nVal = -1;
		
		if(src == null || src.length() == 0)
			return -1;
		
		// Same lookup as GetStringFromQueryString. -1 marks a missing name, so a real value of -1
		// looks the same. A non-numeric value throws NumberFormatException to the caller.
		strList = ("&" + src).split("&" + Pattern.quote(varible) + "=");
		if(strList.length == 1){
			strList = null;
			return -1;
		}
			
		strVal = strList[1].split("\\&");
		strList = null;
		nVal = Integer.parseInt(strVal[0]);
		strVal = null;
		return nVal;
	}

	/** 
	 * String Character 추가
	 * 
	 * @param  strData 문자열
	 * @param  strChar 추가할문자
	 * @param  nInterval 추가간격
	 * @return 입력 문자열에 문자 추가하여 반환
	 */
	public static String AddCharacterToString(String strData, String strChar, int nInterval){
		int nLen = strData.length();
		String strRet = "";
		int i;
		
		// Text no longer than the interval comes back without any separator.
		if(nLen <= nInterval){
			return strData;
		}
		// Each full chunk is followed by strChar, and so is a shorter tail. abcdefg with - and 3
		// gives abc-def-g-, while abcdef gives abc-def-. An interval of zero throws
		// ArithmeticException for any non-empty text.
		for(i = 0; i < nLen / nInterval; i++){
			strRet += strData.substring(i * nInterval, (i+1)*nInterval);
			strRet += strChar;
		}
		if(nLen % nInterval > 0){
			strRet += strData.substring(i * nInterval) + strChar;
		}
		return strRet;
	}
	
	/** 
	 * 문자열 -> SHA256
	 * 
	 * @param strIn 문자열
	 * @return 출력 str
	 */
	public static String GenerateSHA256(String strIn){
		byte[] bOut = null;
		MessageDigest mu = null;
		try{			
			mu = MessageDigest.getInstance("SHA-256");
			// getBytes() uses the platform default charset, so the same non-ASCII text can hash
			// differently between platforms. The 32-byte digest becomes 64 hex characters. A
			// failing getInstance is swallowed and yields null.
			bOut = mu.digest(strIn.getBytes());			
		}
		catch(Exception e){
		}
		mu = null;
		if(bOut == null){
			return null;
		}
		return ConvertByteToHex(bOut);
	}
	
	/** 
	 * byte[] -> SHA256
	 * 
	 * @param   bIn byte[]
	 * @return  SHA256 Hex 문자열
	 */
	public static String GenerateSHA256(byte[] bIn){
		byte[] bOut = null;
		MessageDigest mu = null;
		try{			
			mu = MessageDigest.getInstance("SHA-256");
			// Same digest over the raw bytes. A null array makes digest throw, and the empty catch
			// turns that into a null result.
			bOut = mu.digest(bIn);			
		}
		catch(Exception e){
		}
		mu = null;
		if(bOut == null){
			return null;
		}
		return ConvertByteToHex(bOut);
	}
}

/*
 * Checks STFrameworkUtil's padding, hex, SHA-256, query-string and separator helpers with fixed
 * inputs and expected strings.
 */
package com.valtatec.STFramework;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * STFrameworkUtil 의 문자열, hex, query string, SHA-256 변환
 */
public class STFrameworkUtilTest {

	@Test
	void PaddingFillsEitherSide() {
		assertEquals("00042", STFrameworkUtil.ZeroPaddingLeft(42, 5));
		assertEquals("42000", STFrameworkUtil.ZeroPaddingRight(42L, 5));
		assertEquals("   ab", STFrameworkUtil.BlankPaddingLeft("ab", 5));
		assertEquals("ab   ", STFrameworkUtil.BlankPaddingRight("ab", 5));
		// Input longer than the width comes back unchanged and is not cut.
		assertEquals("123456", STFrameworkUtil.ZeroPaddingLeft("123456", 5));
	}

	@Test
	void HexConvertsBothWays() {
		// 0x00 and 0xff check that leading zeros are kept and that negative bytes give no sign.
		byte[] bIn = { 0x00, 0x0f, (byte)0xa5, (byte)0xff };
		assertEquals("000fa5ff", STFrameworkUtil.ConvertByteToHex(bIn));
		assertArrayEquals(bIn, STFrameworkUtil.ConvertHexToByte("000fa5ff"));
	}

	@Test
	void GenerateSHA256OfKnownInput() {
		// The standard SHA-256 digest of "abc"; the String and byte[] overloads must agree.
		String strDigest = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
		assertEquals(strDigest, STFrameworkUtil.GenerateSHA256("abc"));
		assertEquals(strDigest, STFrameworkUtil.GenerateSHA256(new byte[] { 'a', 'b', 'c' }));
	}

	@Test
	void QueryStringValuesFoundOrMissing() {
		String strQuery = "name=kim&age=42";
		assertEquals("kim", STFrameworkUtil.GetStringFromQueryString(strQuery, "name"));
		assertNull(STFrameworkUtil.GetStringFromQueryString(strQuery, "city"));
		assertEquals(42, STFrameworkUtil.GetIntegerFromQueryString(strQuery, "age"));
		// A missing key or an empty query both give -1.
		assertEquals(-1, STFrameworkUtil.GetIntegerFromQueryString(strQuery, "city"));
		assertEquals(-1, STFrameworkUtil.GetIntegerFromQueryString("", "age"));
	}

	@Test
	void AddCharacterToStringInsertsAfterEachInterval() {
		// A separator follows each full group of 2 and also the last partial group, but input of
		// exactly 2 characters gets none.
		assertEquals("ab:cd:e:", STFrameworkUtil.AddCharacterToString("abcde", ":", 2));
		assertEquals("ab", STFrameworkUtil.AddCharacterToString("ab", ":", 2));
	}
}

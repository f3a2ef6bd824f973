package com.valtatec.STFramework;

/**
 * Framework Error 정의
 *
 */
public class STFrameworkErrorDefine {
}

/*
 * Stand-in for the WeChat SDK's login request.
 */
package com.tencent.b.b.f.c;

public class a_2 extends com.tencent.b.b.d.a_2 {
    /** scope */
    public String c;
    /** state */
    public String d;
}

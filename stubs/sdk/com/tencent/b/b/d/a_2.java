/*
 * Stand-in for the WeChat SDK's base request.
 */
package com.tencent.b.b.d;

public class a_2 {
    /** transaction */
    public String a;
    /** openid */
    public String b_3;
}

/*
 * Stand-in for the WeChat SDK's pay request: c appid, d partnerid, e prepayid, f noncestr,
 * g timestamp, h package, i sign.
 */
package com.tencent.b.b.g;

public class a_2 extends com.tencent.b.b.d.a_2 {
    public String c, d, e, f, g, h, i;
}

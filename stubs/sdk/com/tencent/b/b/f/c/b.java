/*
 * Stand-in for the WeChat SDK's login response.
 */
package com.tencent.b.b.f.c;

public class b extends com.tencent.b.b.d.b {
    /** code */
    public String e;

    public b() {
        super(1);
    }
}

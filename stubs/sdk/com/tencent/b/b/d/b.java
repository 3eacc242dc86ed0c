/*
 * Stand-in for the WeChat SDK's base response.
 */
package com.tencent.b.b.d;

public class b {
    /** errCode: 0 success, -2 cancelled, -4 refused */
    public int a;
    /** openid */
    public String d;
    private final int type;

    public b(int type) {
        this.type = type;
    }

    /** 1 login, 2 share, 5 pay */
    public int a() {
        return type;
    }
}

/*
 * Stand-in for the WeChat SDK's handler: what WXEntryActivity and WXPayEntryActivity implement.
 */
package com.tencent.b.b.h;

public interface b {

    void onReq(com.tencent.b.b.d.a_2 req);

    void onResp(com.tencent.b.b.d.b resp);
}

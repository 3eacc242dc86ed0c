/*
 * Stand-in for the in-app notice library's item: a title, b content, c and d (kept, not shown),
 * e icon as base64, f age, g height, a(int) the chat message id that a tap opens.
 */
package com.a.a;

public class a_2 {

    public String title = "", content = "", c = "", d = "", icon = "", age = "", height = "";
    public int chatId;

    public a_2(int chatId) {
        this.chatId = chatId;
    }

    public void a(String title) {
        this.title = title;
    }

    public void b(String content) {
        this.content = content;
    }

    public void c(String c) {
        this.c = c;
    }

    public void d(String d) {
        this.d = d;
    }

    public void e(String icon) {
        this.icon = icon;
    }

    public void f(String age) {
        this.age = age;
    }

    public void g(String height) {
        this.height = height;
    }

    public void a(int chatId) {
        this.chatId = chatId;
    }
}

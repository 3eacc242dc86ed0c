/*
 * Stand-in for the in-app notice library: shows one notice at a time at the top of the activity
 * it was given, for the set time; a tap starts the app's launch activity, with the extra
 * jychatmid when the item has a chat message id.
 */
package com.a.b;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class d {

    private static final d instance = new d();
    private static Context context;
    private static int showTime = 3000;
    // kept as set; this stand-in shows every notice the same way
    private static boolean flagA, flagB;

    private a_2 adapter;
    private View current;

    public static Context c() {
        return context;
    }

    public static void a(Context ctx) {
        context = ctx;
    }

    public static void a(int ms) {
        showTime = ms;
    }

    public static void a(boolean value) {
        flagA = value;
    }

    public static void b(boolean value) {
        flagB = value;
    }

    public static d a() {
        return instance;
    }

    public void a(a_2 adapter) {
        this.adapter = adapter;
    }

    public static void a(final com.a.a.a_2 item) {
        instance.hide(instance.current);
        final View view = instance.adapter.a(item);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (item.chatId != 0) {
                    intent.putExtra("jychatmid", item.chatId);
                }
                context.startActivity(intent);
                instance.hide(view);
            }
        });
        ViewGroup root = ((Activity) context).findViewById(android.R.id.content);
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        instance.current = view;
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                instance.hide(view);
            }
        }, showTime);
    }

    private void hide(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (current == view) {
            current = null;
        }
    }
}

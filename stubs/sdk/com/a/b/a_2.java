/*
 * Stand-in for the in-app notice library's adapter: inflates the given layout and fills its
 * views icon, title, content, age and height from an item.
 */
package com.a.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class a_2 {

    private final Context context;
    private final int layout;

    public a_2(Context context, int layout, List<com.a.a.a_2> items) {
        this.context = context;
        this.layout = layout;
    }

    View a(com.a.a.a_2 item) {
        View view = LayoutInflater.from(context).inflate(layout, null);
        text(view, "title", item.title);
        text(view, "content", item.content);
        text(view, "age", item.age);
        text(view, "height", item.height);
        if (!item.icon.isEmpty()) {
            byte[] data = Base64.decode(item.icon, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                ((ImageView) view.findViewById(id("icon"))).setImageBitmap(bitmap);
            }
        }
        return view;
    }

    private void text(View view, String name, String value) {
        ((TextView) view.findViewById(id(name))).setText(value);
    }

    private int id(String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}

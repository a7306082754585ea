package com.baidu.a.a;

import android.view.View;

/**
 * Stand-in for the Baidu ad SDK class that the adapters name e (one native ad response: a() text,
 * b() title, c() image url, d() icon url, e() is an app download, f() package, a(view) impression,
 * b(view) click); the SDK is not served. The placeholder ad has a title and no images.
 */
public class e {
    e() {
    }

    public String a() {
        return "";
    }

    public String b() {
        return "Ad";
    }

    public String c() {
        return "";
    }

    public String d() {
        return "";
    }

    public boolean e() {
        return false;
    }

    public String f() {
        return "";
    }

    public void a(View view) {
    }

    public void b(View view) {
    }
}

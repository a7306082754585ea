package com.baidu.mobads;

/**
 * Stand-in for the Baidu ad SDK class that the adapters name d_2 (the banner listener: a() shown,
 * a(view) ready, b() clicked, c() failed, d() switched, e() closed); the SDK is not served.
 */
public interface d_2 {
    void a();

    void a(c_2 adView);

    void b();

    void c();

    void d();

    void e();
}

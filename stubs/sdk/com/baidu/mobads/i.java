package com.baidu.mobads;

/**
 * Stand-in for the Baidu ad SDK class that the adapters name i (the interstitial listener: a() ready,
 * b() presented, c() clicked, d() dismissed, e() failed); the SDK is not served.
 */
public interface i {
    void a();

    void b();

    void c();

    void d();

    void e();
}

package com.baidu.mobads;

/**
 * Stand-in for the Baidu ad SDK class that the adapters name l (the splash listener: a() presented,
 * a(reason) failed, b() dismissed, c() clicked); the SDK is not served.
 */
public interface l {
    void a();

    void a(String reason);

    void b();

    void c();
}

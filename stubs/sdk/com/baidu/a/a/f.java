package com.baidu.a.a;

/**
 * Stand-in for the Baidu ad SDK class that the adapters name f (the native request parameters, built
 * by f.a_2 whose field g is the ad count); the SDK is not served.
 */
public class f {
    final int count;

    f(int count) {
        this.count = count;
    }

    public static class a_2 {
        public int g = 1;

        public f a() {
            return new f(g);
        }
    }
}

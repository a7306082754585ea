/*
 * Maps the env switch to the base URL that the request classes put in front of their endpoint
 * paths.
 */
package com.ss.sys.ces.net;

public final class HostConfig {

    public static int env = 0; // 0:线上(默认) 1:测试 2:国际

    /**
     * Any int is accepted. Values other than 0, 1 and 2 reach the default branch of getBaseUrl.
     */
    public static synchronized void setEnv(int env) {
        HostConfig.env = env;
    }

    public static String getBaseUrl() {
        String baseUrl;
        switch (env) {
            case 0: {   // prod
                baseUrl = "https://service-main.example";
                break;
            }

            case 1: {   // test
                baseUrl = "http://203.0.113.10:8888";
                break;
            }

            case 2: {   // intl
                baseUrl = "https://service-intl.example";
                break;
            }

            // Falls back to the same URL as case 0, so an unknown env behaves like the default.
            default: {  // prod
                baseUrl = "https://service-main.example";
                break;
            }
        }
        return baseUrl;
    }
}

/*
 * Callback that receives the event string a dispatcher delivers.
 */
package net.vallara.ads.common.event;

public interface EventListener {
    void onEvent(String str);
}

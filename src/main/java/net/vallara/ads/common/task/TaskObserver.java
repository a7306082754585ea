/*
 * Empty interface; DispatchTask keeps one as its owner and clears it on release.
 */
package net.vallara.ads.common.task;

public interface TaskObserver {
}

/*
 * Marker type for parsed server results; it declares no methods.
 */
package net.vallara.internal.service;

public interface ApiResponse {
}

package net.vallara.internal.service;

/**
 * Parsed result of a BaseServiceRequest.
 */
public interface ServiceResult extends ApiResponse {
}

package com.elvalio.common.model;

/**
 * One device of one user.
 */
public record UserIdentifier(String user, String imei) {
}

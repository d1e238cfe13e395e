/*
 * Device kinds that a client can list as supported in its client settings.
 */
package org.ralmemex.oauth.authorization.client;

public enum SupportedDeviceType {
    Pc, iPhone, iPad, Android, AndroidTablet ;
}

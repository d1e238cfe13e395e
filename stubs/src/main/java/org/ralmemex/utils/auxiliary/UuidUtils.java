package org.ralmemex.utils.auxiliary;

import java.util.UUID;

/**
 * Stand-in for the maker's framework: new random identifiers.
 */
public final class UuidUtils {

    private UuidUtils() {
    }

    public static String getUuid() {
        return UUID.randomUUID().toString();
    }
}

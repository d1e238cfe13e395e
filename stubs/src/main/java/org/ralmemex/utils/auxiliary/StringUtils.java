package org.ralmemex.utils.auxiliary;

import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the maker's framework: string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * A name made from the value's SHA-256 hash: the same value always gives the same name.
     */
    public static String getHashName(String value) {
        return DigestUtils.sha256Hex(value);
    }

    public static boolean equals(String one, String another) {
        return Objects.equals(one, another);
    }
}

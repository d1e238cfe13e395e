package org.ralmemex.db.type.descriptor.java;

import java.util.Objects;

import org.springframework.beans.factory.BeanFactory;

/**
 * Stand-in for the maker's framework: compares and wraps string column values.
 */
public final class StringJavaType {

    public static final StringJavaType INSTANCE = new StringJavaType();

    private StringJavaType() {
    }

    public boolean areEqual(String one, String another) {
        return Objects.equals(one, another);
    }

    /**
     * The bean factory is taken for the caller's form; plain column values need no conversion.
     */
    public String wrap(BeanFactory beanFactory, Object value) {
        return value == null ? null : value.toString();
    }
}

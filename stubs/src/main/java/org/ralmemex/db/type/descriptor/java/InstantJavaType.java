package org.ralmemex.db.type.descriptor.java;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Objects;

import org.springframework.beans.factory.BeanFactory;

/**
 * Stand-in for the maker's framework: compares instants and wraps timestamp column values.
 */
public final class InstantJavaType {

    public static final InstantJavaType INSTANCE = new InstantJavaType();

    private InstantJavaType() {
    }

    public boolean areEqual(Instant one, Instant another) {
        return Objects.equals(one, another);
    }

    /**
     * The bean factory is taken for the caller's form; JDBC's own time types need no conversion
     * service.
     */
    public Instant wrap(BeanFactory beanFactory, Object value) {
        if (value instanceof OffsetDateTime offsetDateTime) {
            return offsetDateTime.toInstant();
        }
        if (value instanceof Timestamp timestamp) {
            return timestamp.toInstant();
        }
        return (Instant) value;
    }
}

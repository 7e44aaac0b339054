package com.a.a.splitter;

import java.util.Iterator;

/**
 * Joins parts with a separator: a(separator), then a() to skip nulls, then a(builder, parts).
 */
public final class r {
    private final String separator;
    private final boolean skipNulls;

    private r(String separator, boolean skipNulls) {
        this.separator = separator;
        this.skipNulls = skipNulls;
    }

    public static r a(String separator) {
        return new r(Checks.notNull(separator), false);
    }

    public final r a() {
        return new r(this.separator, true);
    }

    public final StringBuilder a(StringBuilder builder, Iterator<?> parts) {
        boolean first = true;
        while (parts.hasNext()) {
            Object part = parts.next();
            if (part == null && this.skipNulls) {
                continue;
            }
            if (!first) {
                builder.append(this.separator);
            }
            builder.append(Checks.notNull(part));
            first = false;
        }
        return builder;
    }
}

package com.brirotro.brirotro;

/**
 * Remembers the last supplied terminal effect source and keeps reporting the effect as active
 * for {@link #DURATION_TICKS} after the source stops being supplied.
 *
 * <p>When the caller passes {@code true} for {@code previousSourceCarried}, no grace period is
 * opened for the lost source.
 */
final class TerminalEffectGrace {
    static final int DURATION_TICKS = 160;

    private Object source;
    /**
     * Long.MIN_VALUE means no grace window is open, since tick < MIN_VALUE is never true.
     */
    private long expiresAt = Long.MIN_VALUE;

    Object source() {
        return source;
    }

    /** Updates the remembered source and reports whether the effect counts as active at this tick. */
    boolean update(Object currentSource, boolean supplied, boolean previousSourceCarried, long tick) {
        // A null source counts as not supplied, even if supplied is true.
        if (supplied && currentSource != null) {
            source = currentSource;
            expiresAt = Long.MIN_VALUE;
            return true;
        }
        if (source != null) {
            // Source lost: open a grace window unless the caller reports it was carried away.
            expiresAt = previousSourceCarried ? Long.MIN_VALUE : tick + DURATION_TICKS;
            source = null;
        }
        if (tick < expiresAt) return true;
        expiresAt = Long.MIN_VALUE;
        return false;
    }
}

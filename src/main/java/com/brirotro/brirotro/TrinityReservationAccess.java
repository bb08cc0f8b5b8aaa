package com.brirotro.brirotro;

/** Task and storage reservation hooks for Trinity CPUs. */
public interface TrinityReservationAccess {
    int aud$freeTasks();

    long aud$freeStorage();

    /**
     * Tokens returned here are what aud$validTask and aud$releaseTask take.
     */
    Object aud$acquireTask();

    boolean aud$validTask(Object token);

    void aud$releaseTask(Object token);
}

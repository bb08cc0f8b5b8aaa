package com.brirotro.brirotro;

/** Marks a Trinity CPU that is running a solving task. */
public interface TrinitySolvingCpu {
    /**
     * When solving tasks exist, getCpus drops CPUs that report true here.
     */
    boolean aud$isSolving();

    void aud$setSolving(boolean solving);
}

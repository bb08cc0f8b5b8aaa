/*
 * Lets a CPU object report a storage amount as a long.
 */
package com.brirotro.brirotro;

public interface CpuUntrackedStorage {
    long aud$untrackedStorage();
}

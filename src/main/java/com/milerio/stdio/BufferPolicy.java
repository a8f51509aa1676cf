package com.milerio.stdio;

/** The possible behaviours in case of a buffer overflow. */
public enum BufferPolicy {
    GROW, 
    BLOCK, 
    /**
     * Discards the latest byte (unless buffer gets enlarged later).
     */
    DISCARD, 
    /**
     * Discards the oldest byte, does not change buffer size. 
     */
    OVERWRITE,
}

package com.fenvitor.transport.model;

/**
 * Enum for set the engine used to transmit
 */
public enum TransmitEngine {
    /**
     * Declared first, so its ordinal is 0; reordering changes ordinals.
     */
    DEFAULT,
    /**
     Aspera transmit
     */
    ASPERA;
}

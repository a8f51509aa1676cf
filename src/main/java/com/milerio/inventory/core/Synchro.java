/*
 * Describes a synchronization by its kind and a holder for its template; each kind maps to the
 * item log event that records it, and a kind can be rebuilt from its numeric position.
 */
package com.milerio.inventory.core;

import holder.Holder;

/**
 * Synchro
 */
public interface Synchro {

    /**
     * Synchro type
     */
    static public enum Type {
        EXPORT, IMPORT, MANUAL;

        /** Gets the item log event for this synchro type */
        public ItemLog.Event getItemLogEvent(boolean newItem) {
            // A new item yields a NEW_ event, an existing one the kind's own event; for example
            // MANUAL gives NEW_MANUAL or CHECKED.
            switch (this) {
            case EXPORT:
                return newItem ? ItemLog.Event.NEW_IMPORT : ItemLog.Event.EXPORTED;
            case IMPORT:
                return newItem ? ItemLog.Event.NEW_IMPORT : ItemLog.Event.IMPORTED;
            case MANUAL:
                return newItem ? ItemLog.Event.NEW_MANUAL : ItemLog.Event.CHECKED;
            default:
                return null;
            }
        }

        /** Gets an Type instance using integer index */
        public static Type getInstance(Number value) throws Exception {
            // Works like ItemLog.Event.getInstance: position in values() after intValue
            // truncation, so 1 is IMPORT while 3 or -1 throw; null yields null.
            if (value == null) {
                return null;
            } else {
                final Type[] types = Type.values();
                final int i = value.intValue();
                if (i < 0 || i >= types.length) {
                    throw new Exception("Invalid type index " + i);
                }
                return types[i];
            }
        }

    };

    /**
     * Gets type
     */
    Type getType();

    /**
     * Gets template
     */
    Holder<Template> getTemplate();

}

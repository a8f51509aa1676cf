/*
 * Defines the events an item log records, with a check for creation events and a lookup from a
 * numeric index.
 */
package com.milerio.inventory.core;

public interface ItemLog {

    static public enum Event {
        NEW_MANUAL, NEW_IMPORT, IMPORTED, EXPORTED, CHECKED, MODIFIED, QUANTITY, FLAGGED;

        // Validates if new item
        public boolean isNewItem() {
            return this == NEW_IMPORT || this == NEW_MANUAL;
        }
        
        /** Gets an Event instance using integer index */
        public static Event getInstance(Number value) throws Exception {
            // Null gives null; otherwise intValue picks the constant by its position in values(),
            // so 2 gives IMPORTED, 2.9 truncates to it too, and 8 throws.
            if (value == null) {
                return null;
            } else {
                final Event[] events = Event.values();
                final int i = value.intValue();
                if (i < 0 || i >= events.length) {
                    throw new Exception("Invalid ItemLog " + i);
                }
                return events[i];
            }
        }
        
    };

}

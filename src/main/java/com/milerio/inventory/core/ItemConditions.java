package com.milerio.inventory.core;

import java.util.Enumeration;

/**
 * Item condition information
 */
public interface ItemConditions {

    /**
     * Condition in item condition(s)
     */
    public interface Condition {

        /**
         * Gets type
         */
        public Type getType();

        /**
         * Gets value
         */
        public Object getValue();

    }

    /**
     * Condition type definition
     */
    public enum Type {
        NULL, NOT_NULL, NOT_EQUALS, EQUALS, EQUALS_GREATER, EQUALS_LESS, GREATER, LESS;

        
        /**
         * Validates if type is included
         */
        public boolean isIncluded(Type type) {
            // Asks whether this type is covered by the argument. EQUALS and GREATER are covered by
            // EQUALS_GREATER; GREATER and LESS cover only themselves.
            if (this == type) {
                return true;
            }
            switch (type) {
            case EQUALS_GREATER:
                return this == EQUALS || this == GREATER;
            case EQUALS_LESS:
                return this == EQUALS || this == LESS;
            case GREATER:
                return false;
            case LESS:
                return false;
            default:
                // Reached only when this differs from type, so NULL, NOT_NULL, NOT_EQUALS and
                // EQUALS include nothing but themselves.
                return this == type;
            }
        }
        
        /**
         * Validates if min limit
         */
        public boolean isMinLimit() {
            return this == EQUALS_GREATER || this == GREATER;
        }

        /**
         * Validates if max limit
         */
        public boolean isMaxLimit() {
            return this == EQUALS_LESS || this == LESS;
        }

    };

    /**
     * Gets conditions for a field index
     * 
     * @param i field index
     * @return list of conditions
     */
    Enumeration<Condition> getConditions(int i);

}

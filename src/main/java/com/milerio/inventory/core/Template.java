/*
 * Describes an item template as an ordered set of fields, each with a column name, label, data
 * type, access, content role and optional choice options. DataType converts raw values into the
 * form of its type through Converters and renders them back as text. Content supplies per-role
 * defaults for access and data type, and says whether a default value exists. Callers reach fields
 * by position with getField, below getFieldCount, or find the position that holds a content role
 * with getColumnIndex.
 */
package com.milerio.inventory.core;

import com.milerio.commons.util.ConverterException;
import com.milerio.commons.util.Converters;
import com.milerio.commons.util.DateFormatter;

/**
 * Item template information
 */
public interface Template {

    /**
     * Choice field option
     */
    public interface ChoiceOption {

        /**
         * Gets value
         */
        public Object getValue();

        /**
         * Gets text
         */
        public String getDisplayText();

    }

    /**
     * Field information
     */
    public interface Field {
        
        /**
         * Gets column
         */
        public String getColumnName();

        /**
         * Gets label
         */
        public String getLabel();

        /**
         * Gets data type
         */
        public DataType getDataType();

        /**
         * Validates if required
         */
        public boolean isRequired();

        /**
         * Gets access mode
         */
        public Access getAccess();

        /**
         * Gets content information
         */
        public Content getContent();

        /**
         * Choice options
         */
        public ChoiceOption[] getOptions();

        /**
         * Gets default text
         */
        public String getDefaultText();

        /**
         * Gets default value
         */
        public Object getDefaultValue();

    }

    /**
     * Data type definition
     */
    public enum DataType {
        /**
         * Constants share converters in groups: INTEGER alone, DECIMAL/QUANTITY/PRICE, the four
         * date and time types, and TEXT, IMAGEFILE, MULTIPLE_VALUE and COLOR as text.
         */
        BOOLEAN, TEXT, INTEGER, DECIMAL, QUANTITY, DATE, DATE_EXPIRATION, TIME, TIMESTAMP, MULTIPLE_VALUE, IMAGE, IMAGEFILE, COLOR, PRICE;

        /**
         * Validates if limits are supported
         * 
         * @param the content
         */
        public boolean areLimitsSupported(Content content) {
            // Limits apply only to numeric types on plain fields: INTEGER with null or GENERIC
            // content gives true, while a PRICE field with TOTAL_QUANTITY content, or any TEXT
            // field, gives false.
            if (content == null || content == Content.GENERIC) {
                switch (this) {
                case PRICE:
                case QUANTITY:
                case DECIMAL:
                case INTEGER:
                    return true;
                default:
                    return false;
                }
            } else {
                // Not supported
                return false;
            }
        }

        /**
         * Validates and converts the give value according to the the data type.
         * 
         * @param value
         *            the value object to validate
         * @return the converted object
         */
        public Object validate(Object value) {
            // Each type routes to one converter, so DATE and TIME both become a timestamp and
            // IMAGEFILE, MULTIPLE_VALUE and COLOR stay text; whatever the converter does with null
            // passes through.
            try {
                Object newValue;
                switch (this) {
                case INTEGER:
                    newValue = Converters.toInteger(value);
                    break;
                case DECIMAL:
                case QUANTITY:
                case PRICE:
                    newValue = Converters.toDecimal(value);
                    break;
                case DATE:
                case DATE_EXPIRATION:
                case TIMESTAMP:
                case TIME:
                    newValue = Converters.toTimestamp(value);
                    break;
                case TEXT:
                    newValue = Converters.toText(value);
                    break;
                case IMAGE:
                    newValue = Converters.toImage(value);
                    break;
                case IMAGEFILE:
                    newValue = Converters.toText(value);
                    break;
                case BOOLEAN:
                    newValue = Converters.toBoolean(value);
                    break;
                case MULTIPLE_VALUE:
                    newValue = Converters.toText(value);
                    break;
                case COLOR:
                    newValue = Converters.toText(value);
                    break;
                default:
                    // Reached only if a constant gets no case above; the exception is caught below
                    // and rethrown unchanged.
                    throw new ConverterException("Unsupported type " + this.name(), value);
                }
                return newValue;
            } catch (Throwable t) {
                // Rethrows the converter's failure unchanged, checked or not, so a
                // ConverterException reaches the caller although validate declares no throws
                // clause.
                throw sneakyThrow(t);
            }
        }

        /**
         * Gets value as string
         * 
         * @param value
         *            the object to convert into string value
         * @return the string representation of the object
         */
        public String getTextValue(Object value) {
            // Null in gives null out; otherwise each type is rendered as text, the date types
            // through DateFormatter and TIME through Converters.timeFormat, both from the
            // timestamp's long value.
            String result = null;
            if (value != null) {
                try {
                    switch (this) {
                    case INTEGER:
                        result = Converters.toText(value);
                        break;
                    case DECIMAL:
                    case QUANTITY:
                    case PRICE:
                        result = Converters.toText(value);
                        break;
                    case DATE:
                    case DATE_EXPIRATION:
                    case TIMESTAMP:
                        result = DateFormatter.format(Converters.toTimestamp(value).longValue());
                        break;
                    case TEXT:
                        result = Converters.toText(value);
                        break;
                    case TIME:
                        long time = Converters.toTimestamp(value).longValue();
                        result = Converters.timeFormat.format(Long.valueOf(time));
                        break;
                    case IMAGE:
                        if (value != null) {
                            result = "Not yet supported";
                        }
                        break;
                    case IMAGEFILE:
                        result = Converters.toText(value);
                        break;
                    case BOOLEAN:
                        result = Converters.toText(value);
                        break;
                    case MULTIPLE_VALUE:
                        result = Converters.toText(value);
                        break;
                    case COLOR:
                        result = Converters.toText(value);
                        break;
                    }
                } catch (Throwable e) {
                    // Any conversion failure falls back to the value's own toString, so a bad date
                    // still displays as its raw input instead of failing the caller.
                    e.printStackTrace();
                    result = value.toString();
                }
            }
            return result;
        }

        /**
         * Rethrows a checked exception without declaring it
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The unchecked cast to T is erased at runtime, so the original Throwable is thrown as
            // is; callers write throw sneakyThrow(t) so the compiler sees the branch end, though
            // no value is ever returned.
            throw (T) thrown;
        }
    }

    /**
     * Access definition
     */
    public enum Access {
        EDITABLE, HIDDEN, READONLY;
    }

    /**
     * Content definition
     */
    public enum Content {
        /**
         * Names the role a field plays; GENERIC marks a field with no special role, and
         * areLimitsSupported treats it the same as a null content.
         */
        UID, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED, ORIGIN, KEY, TOTAL_QUANTITY, DESCRIPTION, NOTE, TAGS, CHECKS_STATE, GENERIC;

        /**
         * Validates if field has a default value
         */
        public boolean hasDefaultValue() {
            // Only the two timestamps, ORIGIN and TOTAL_QUANTITY report a default value; UID, KEY
            // and the rest report none.
            switch (this) {
            case TIMESTAMP_CREATED:
            case TIMESTAMP_MODIFIED:
            case ORIGIN:
            case TOTAL_QUANTITY:
                return true;
            default:
                return false;
            }
        }

        /**
         * Gets default access
         */
        public Access getDefaultAccess() {
            // UID, both timestamps and ORIGIN default to HIDDEN; every other role, including KEY
            // and TOTAL_QUANTITY, defaults to EDITABLE.
            switch (this) {
            case UID:
            case TIMESTAMP_CREATED:
            case TIMESTAMP_MODIFIED:
            case ORIGIN:
                return Access.HIDDEN;
            default:
                return Access.EDITABLE;
            }
        }

        /**
         * Gets default data type
         */
        public DataType getDefaultDataType() {
            // Both timestamps default to TIMESTAMP and TOTAL_QUANTITY to DECIMAL; all other roles,
            // CHECKS_STATE included, default to TEXT.
            switch (this) {
            case TIMESTAMP_CREATED:
            case TIMESTAMP_MODIFIED:
                return DataType.TIMESTAMP;
            case TOTAL_QUANTITY:
                return DataType.DECIMAL;
            default:
                return DataType.TEXT;
            }
        }

    }

    /**
     * Gets template name
     */
    public String getName();

    /**
     * Gets number of fields
     */
    public int getFieldCount();

    /**
     * Gets field
     * 
     * @param fieldIndex
     *            field index
     */
    public Field getField(int fieldIndex);

    /**
     * Gets index for a particular <code>content</code>
     * 
     * @param content
     *            content
     * @return field index
     */
    public int getColumnIndex(Content content);

}

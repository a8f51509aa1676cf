package com.milerio.inventory.core;

import com.milerio.commons.util.ConverterException;
import com.milerio.commons.util.Converters;
import com.milerio.inventory.core.impl.TemplateImpl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * Compares two templates and prepares condition (WHERE) mapping. The template
 * comparison is based on using the same column heading and thus are not bound to
 * indices of the particular template. That means, if the source template
 * contains a different field order than the target one, it can be bound by
 * calling a get of the source index using the target index.
 */
public class TemplateAdapter2 {

    /**
     * Condition matcher
     */
    public class ConditionMatcher implements ValueSource {

        // Instance fields
        private ValueSource source;
        /**
         * Result of the last matches() call. While it is null, getValue2 does not override the
         * checks-state column.
         */
        private Boolean matched;

        /**
         * Constructor
         * 
         * @param source
         *            source of values
         */
        public ConditionMatcher(ValueSource source) {
            this.source = source;
            this.matched = null;
        }

        /**
         * Validates item matches the given conditions or the adapter's
         * conditions
         * 
         * @param c
         *            ItemConditions (optional)
         * @return result
         */
        public boolean matches(ItemConditions c) {
            // Validate conditions (AND)
            boolean match = true;
            // Iterates the target fields and stops at the first one that fails. For each field,
            // conditions from c take precedence; the adapter's own conditions are used only when c
            // is null or yields null for that index.
            for (int i = 0; match && i < fieldMappings.length; i++) {
                try {
                    // Maps condition enumeration
                    Enumeration<ItemConditions.Condition> conditions = (c == null ? null : c.getConditions(i));

                    // Selects Item or model conditions
                    conditions = (conditions != null || TemplateAdapter2.this.conditions == null ? conditions : TemplateAdapter2.this.conditions.getConditions(i));

                    // Validates match (AND) Conditions
                    match &= ConditionBuilder.check(conditions, getValue2(i));
                } catch (ConverterException ce) {
                    // A conversion failure counts as no match. An ItemValueException is a plain
                    // RuntimeException, not a ConverterException, so it propagates out of
                    // matches().
                    ce.printStackTrace();
                    match = false;
                }
            }
            // Stored so that later getValue2 calls can derive the checks-state value.
            this.matched = match;
            return match;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.milerio.inventory.core.ValueSource#getValue2(int)
         */
        @Override
        public Object getValue2(int targetIndex) {
            // Checks state target field: simply inverts condition
            if (targetIndex == checksStateIndex && matched != null) {
                // Inverted: returns Integer 1 after a failed match and null after a successful
                // one.
                return (matched != Boolean.TRUE ? Integer.valueOf(1) : null);
            }

            // Uses mapping
            FieldMapping mapping = (targetIndex < fieldMappings.length ? fieldMappings[targetIndex] : null);

            // Gets value
            Object value = null;
            // mapping.targetIndex holds the source template index. A value of -1 means the target
            // field has no source counterpart, which gives null.
            if (source != null && mapping.targetIndex >= 0) {
                Object sourceValue = source.getValue2(mapping.targetIndex);
                value = convertValue(mapping.sourceField, mapping.targetField, sourceValue);
            }
            return value;
        }

    }

    /**
     * Field mapping by index and name
     */
    public static class FieldMapping {

        // Instance fields
        private int sourceIndex;
        /**
         * The adapter builds each mapping from a target template field. So sourceField and
         * sourceIndex describe the target template, while setTarget fills targetField and
         * targetIndex from the source template.
         */
        private Template.Field sourceField;
        private int targetIndex;
        private Template.Field targetField;

        /**
         * Constructor
         * 
         * @param sourceField
         *            field
         */
        public FieldMapping(Template.Field sourceField, int sourceIndex) {
            this.sourceField = sourceField;
            this.sourceIndex = sourceIndex;
            this.targetField = null;
            // -1 marks the mapping as unmatched until setTarget is called.
            this.targetIndex = -1;
        }

        /**
         * Sets target field to mapping
         * 
         * @param targetField
         *            target field
         * @param targetIndex
         *            target index
         */
        public void setTarget(Template.Field targetField, int targetIndex) {
            // A later call overwrites an earlier one, so when two source fields share a column
            // name, the last one wins.
            this.targetField = targetField;
            this.targetIndex = targetIndex;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Produces, e.g., "Qty{2|DECIMAL}=src=>{5|INTEGER}", or "Qty{2|DECIMAL}=src=>{-1}"
            // when the mapping is unmatched.
            StringBuffer b = new StringBuffer();
            b.append(sourceField.getColumnName());
            b.append("{" + sourceIndex);
            b.append("|" + sourceField.getDataType());
            b.append("}=src=>{" + targetIndex);
            if (targetField != null) {
                b.append("|" + targetField.getDataType());
            }
            b.append("}");
            return b.toString();
        }

    }

    /**
     * No fields template exception
     */
    public static class NoFieldsException extends Exception {

        private static final long serialVersionUID = 1L;

        // Instance fields
        private String columnsList;

        /**
         * Constructor
         * 
         * @param template
         *            name
         */
        public NoFieldsException(Template template, HashMap<String, TemplateAdapter2.FieldMapping> mappings) {
            // Collects this template's alias-aware column names that are missing from mappings,
            // comma-separated with no leading comma, e.g. "A,C". The result is empty when all are
            // present. In the adapter, this lists source columns that are absent from the target.
            super("Template " + template.getName());
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < template.getFieldCount(); i++) {
                final String name = TemplateAdapter2.getColumnName(template.getField(i));
                if (!mappings.containsKey(name)) {
                    b.append((b.length() == 0 ? "" : ","));
                    b.append(name);
                }
            }
            columnsList = b.toString();
        }

        /**
         * Gets columns list
         */
        public String getColumnsList() {
            return columnsList;
        }

    }

    /**
     * Invalid data field value inside the item
     */
    public static class ItemValueException extends RuntimeException {

        /** For serialization. */
        private static final long serialVersionUID = 1L;

        // Instance fields
        private Object value;
        private Template.Field field;
        private Template.DataType dataType;

        /**
         * Constructs a new {@link ItemValueException}.
         */
        public ItemValueException(final Template.Field field, final Template.DataType dataType, final Object value) {
            // field must not be null. A null value prints as "null" in the message.
            super("Invalid data value for column " + field.getColumnName() + " (" + value + ")");
            this.field = field;
            this.dataType = dataType;
            this.value = value;
        }

        /**
         * Gets field
         */
        public Template.Field getField() {
            return field;
        }

        /**
         * Gets value
         */
        public Object getValue() {
            return value;
        }

        /**
         * Gets data type
         */
        public Template.DataType getDataType() {
            return dataType;
        }

    }

    /**
     * Gets template column name
     * 
     * @param field
     *            template field
     * @return column name
     */
    static public String getColumnName(Template.Field field) {
        // A non-null alias takes precedence over the column name. All name matching in this class
        // uses this result, so equal aliases collide.
        String columnName = (field instanceof AliasedField.Alias ? ((AliasedField.Alias)field).getAlias() : null);
        return (columnName == null ? field.getColumnName() : columnName);
    }

    // Instance fields
    private Template sourceTemplate;
    private Template targetTemplate;
    /**
     * Index in the target template of the key field. It is always >= 0 once the constructor
     * returns.
     */
    private int keyIndex;
    private FieldMapping[] fieldMappings;
    private int checksStateIndex;
    /**
     * Fallback conditions for matches(). Package-visible and may be null.
     */
    ItemConditions conditions;

    /**
     * Creates a template adapter from a source to a target template. Adapter
     * contains methods to map items from one template (eg. machine reception)
     * to other template (eg. model) and vice versa.
     * 
     * @param sourceTemplate
     *            source template
     * @param targetTemplate
     *            target template
     * @throws NoFieldsException
     *             throws {@link NoFieldsException} when no key field is mapped
     */
    public TemplateAdapter2(Template sourceTemplate, Template targetTemplate) throws NoFieldsException {
        this(sourceTemplate, targetTemplate, null);
    }

    /**
     * Creates a template adapter from a source to a target template. Adapter
     * contains methods to map items from one template (eg. machine reception)
     * to other template (eg. model) and vice versa.
     * 
     * @param sourceTemplate
     *            source template
     * @param targetTemplate
     *            target template
     * @param c
     *            condition to margin target template (eg. model)
     * @throws NoFieldsException
     *             throws {@link NoFieldsException} when no key field is mapped
     */
    public TemplateAdapter2(Template sourceTemplate, Template targetTemplate, ItemConditions c) throws NoFieldsException {
        // Template and model template
        this.sourceTemplate = sourceTemplate;
        this.targetTemplate = targetTemplate;
        this.conditions = c;

        // Calculates indices
        String keyColumnName = null;
        this.keyIndex = -1;
        // One mapping per target field, stored at the same index as that field.
        this.fieldMappings = new FieldMapping[targetTemplate.getFieldCount()];
        this.checksStateIndex = targetTemplate.getColumnIndex(Template.Content.CHECKS_STATE);

        // Creates field mapping
        HashMap<String, FieldMapping> targetMap = new HashMap<String, FieldMapping>();
        for (int i = 0; i < fieldMappings.length; i++) {
            Template.Field targetField = targetTemplate.getField(i);
            String name = getColumnName(targetField);
            // The key column comes from the first KEY field in the target. The source's KEY field
            // is consulted only if the target has none.
            if (keyColumnName == null && targetField.getContent() == Template.Content.KEY) {
                keyColumnName = name;
            }
            fieldMappings[i] = new FieldMapping(targetField, i);
            // With duplicate names, a later target field replaces the earlier one in the map,
            // leaving the earlier one unmatched.
            targetMap.put(name, fieldMappings[i]);
        }

        // Adds source fields
        for (int i = 0; i < sourceTemplate.getFieldCount(); i++) {
            Template.Field field = sourceTemplate.getField(i);
            String name = getColumnName(field);
            if (keyColumnName == null && field.getContent() == Template.Content.KEY) {
                keyColumnName = name;
            }
            FieldMapping mapping = targetMap.get(name);
            if (mapping != null) {
                mapping.setTarget(field, i);
                // Only the first source field matching the key column sets keyIndex. It stores the
                // target index held in sourceIndex.
                if (keyIndex < 0 && keyColumnName != null && name.equals(keyColumnName)) {
                    keyIndex = mapping.sourceIndex;
                }
            }
        }

        // Validates
        if (keyIndex < 0) {
            // Thrown when the key column does not appear under the same name in both templates.
            throw new NoFieldsException(sourceTemplate, targetMap);
        }
    }

    /**
     * Collects field mapping information
     * 
     * @param columns
     *            columns mapped
     * @param notMappedColumns
     *            not mapped columns
     */
    public void collectMapping(List<String> columns, List<String> notMappedColumns) {
        // Calculates index
        int n = sourceTemplate.getFieldCount();
        // Example: source columns A,B,C and target columns B,D give columns [A,C] and
        // notMappedColumns [D]. Both lists use getColumnName, not aliases.
        int m = targetTemplate.getFieldCount();

        // Gets available source columns
        List<Integer> sourceIndices = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            sourceIndices.add(Integer.valueOf(i));
        }

        // Collects columns
        for (int i = 0; i < m; i++) {
            int sourceIndex = getSourceIndex(i);
            if (sourceIndex == -1) {
                // No-Match
                notMappedColumns.add(this.fieldMappings[i].sourceField.getColumnName());
            } else {
                // Match
                sourceIndices.set(sourceIndex, null);
            }
        }

        // Collects source un-available columns
        for (int i = 0; i < n; i++) {
            Integer sourceIndex = sourceIndices.get(i);
            if (sourceIndex != null) {
                columns.add(sourceTemplate.getField(sourceIndex.intValue()).getColumnName());
            }
        }
    }

    /**
     * Gets key index
     */
    public int getKeyIndex() {
        return keyIndex;
    }

    /**
     * Gets source index for target i-column
     * 
     * @param targetIndex
     *            target index
     * @return source index related to target index, or -1 if not found
     */
    public int getSourceIndex(int targetIndex) {
        // Out-of-range indices return -1, the same as an unmatched field.
        return (targetIndex >= 0 && targetIndex < fieldMappings.length ? fieldMappings[targetIndex].targetIndex : -1);
    }

    /**
     * Creates a matcher for a source of values. This matcher validates if for
     * that source of values it matches the target template's condition. Thus
     * for example, it is possible to check if an item matches target template
     * (model) conditions when a particular value is imported (Merge).
     * 
     * @param vs
     *            source of values (eg. received item)
     * @return matcher of values object
     */
    public ConditionMatcher createMatcher(ValueSource vs) {
        return new ConditionMatcher(vs);
    }

    /**
     * Converts target template conditions to source template conditions. This
     * means, for example to filter the source template with the condition of
     * the target template (eg. model conditions).
     * 
     * @param referenceConditions
     *            reference template conditions
     * @return conditions converted to source template
     */
    public ItemConditions translateConditions(ItemConditions referenceConditions) {
        // Creates condition or null
        ConditionBuilder c = null;
        // Null reference conditions give null.
        if (referenceConditions != null) {
            // Converts conditions (to model one)
            c = new ConditionBuilder() {

                @Override
                public ConditionBuilder addCondition(int index, ItemConditions.Type type, Object value) {
                    // Validates field mapping
                    FieldMapping mapping = (index < fieldMappings.length ? fieldMappings[index] : null);
                    // Conditions on target fields with no source counterpart are dropped. The
                    // translated conditions can therefore be looser than the reference ones.
                    if (mapping == null || mapping.targetIndex < 0) {
                        return this;
                    }

                    // Gets conditions
                    value = convertValue(mapping.targetField, mapping.sourceField, value);
                    // The condition moves to the source index, its value to the source field's type.
                    return super.addCondition(mapping.targetIndex, type, value);
                }

            };

            // Adds conditions
            c.addConditions(sourceTemplate.getFieldCount(), referenceConditions);
        }

        // Checks conditions
        return c;
    }

    /**
     * Converts a value from the source to the target field data type
     * 
     * @param targetField
     *            destination field
     * @param sourceField
     *            originating value field
     * @param value
     *            origin value
     * @return converted value to destination field data type
     */
    protected Object convertValue(final Template.Field targetField, final Template.Field sourceField, Object value) {
        // Validates
        if (value == null) {
            // Null passes through unconverted for every type.
            return null;
        }

        // Checks types
        final Template.DataType targetType = sourceField.getDataType();
        // The switch selects on the first argument's data type, which is the type the value is
        // converted to. The second argument's type is used only for text rendering.
        final Template.DataType sourceType = targetField.getDataType();
        // Equal types return the value as it is, without validation.
        if (targetType == sourceType) {
            return value;
        }

        // Converts value
        try {
            switch (sourceType) {
            case BOOLEAN:
                if (value instanceof Boolean) {
                    return value;
                } else {
                    String bool = value.toString();
                    // Matching is case-insensitive. Values such as "Yes" or "2" throw
                    // ItemValueException.
                    if (bool.equalsIgnoreCase("true") || bool.equalsIgnoreCase("t") || bool.equalsIgnoreCase("on") || bool.equalsIgnoreCase("1")) {
                        return Boolean.TRUE;
                    } else if (bool.equalsIgnoreCase("false") || bool.equalsIgnoreCase("f") || bool.equalsIgnoreCase("off") || bool.equalsIgnoreCase("0")) {
                        return Boolean.FALSE;
                    } else {
                        throw new ItemValueException(sourceField, sourceType, value);
                    }
                }
            case PRICE:
            case QUANTITY:
            case DECIMAL:
                // Decimal types become Double: "1.5" parses, but "1,5" ends as ItemValueException.
                return Double.parseDouble(value.toString());
            case INTEGER:
                // INTEGER becomes Long. "12.7" fails parsing and ends as ItemValueException.
                return Long.parseLong(value.toString());
            case DATE:
            case DATE_EXPIRATION:
                return Converters.toTimestamp(value);
            case TIMESTAMP:
                return Converters.toTimestamp(value);
            case TIME:
                return Converters.toTimestamp(value);
            case TEXT:
                // Text is formatted by the second field's data type, e.g. a date becomes a
                // DateFormatter string.
                return targetType.getTextValue(value);
            case COLOR:
                return value.toString();
            case MULTIPLE_VALUE:
                String what = value.toString();
                Template.ChoiceOption[] choices = targetField.getOptions();
                for (int i = 0; choices != null && i < choices.length; i++) {
                    // The value string must equal an option value. Option values of another type,
                    // such as Integer, never match, and null options always throw.
                    if (choices[i].getValue().equals(what)) {
                        return what;
                    }
                }
                throw new ItemValueException(sourceField, sourceType, value);
            case IMAGE:
                // For a TemplateImpl source template, the result is placeholder text instead of an
                // image.
                if (sourceTemplate instanceof TemplateImpl) {
                    return "Not yet supported";
                } else {
                    return Converters.toImage(value);
                }
            case IMAGEFILE:
                return targetType.getTextValue(value);
            default:
                throw new ItemValueException(sourceField, sourceType, value);
            }
        } catch (ItemValueException ve) {
            // Rethrown as it is, keeping the original field and value.
            throw ve;
        } catch (Throwable t) {
            // Any other failure is wrapped, so callers only ever see ItemValueException.
            throw new ItemValueException(sourceField, sourceType, value);
        }
    }

}

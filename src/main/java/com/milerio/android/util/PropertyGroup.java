/*
 * Holds a tree of property groups, where each node has an optional name, a Properties table and an
 * ordered list of child groups. Callers build the tree with setName, getProperties and addChild.
 * equals and hashCode use the same three parts, and equals walks children in order, recursing into
 * each. toString renders the whole subtree through dump, indenting each level and sorting keys so
 * the output is stable. clear empties a whole subtree but leaves names unchanged.
 */
package com.milerio.android.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

public class PropertyGroup 
{
    private String name = null;
    private Properties props = new Properties();
    private List<PropertyGroup> children = new ArrayList<PropertyGroup>();
    
    
    public Properties getProperties()
    {
        return props;
    }
    
    public final int getChildCount()
    {
        return children.size();
    }
    
    /**
     * Returns null instead of throwing for an index out of range; with two children, index -1 or 2
     * gives null.
     */
    public PropertyGroup getChild(int index)
    {
        PropertyGroup result = null;
        
        if ((index >= 0) && (index < getChildCount()))
        {
            result = children.get(index);
        }
        return result;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    
    
    /**
     * The name is ignored here, so a named group with no properties and no children still counts
     * as empty.
     */
    public boolean isEmpty()
    {
        return (getChildCount() == 0) && (props.isEmpty() == true);
    }
    
    
    /**
     * Names match when both are null or equal. Properties are compared by sorted keys. Children
     * are compared in the same positions, recursing into each, and the loop stops at the first
     * mismatch.
     */
    @Override
    public boolean equals(Object o)
    {
        if ((o instanceof PropertyGroup) == false)
        {
            return false;
        }
    
        PropertyGroup group = (PropertyGroup) o;
        boolean bResult = true;
        
        // Compare names
        bResult &= (name == null) && (group.name == null) || (name != null) && name.equals(group.name);
        
        // Compare properties
        bResult &= propertiesEqual(this.props, group.props);
        
        // Compare children
        bResult &= (this.children.size() == group.children.size());
        if (bResult == true)
        {
            for (int i = 0; (i < this.children.size()) && (bResult == true); i++)
            {
                bResult &= this.children.get(i).equals(group.children.get(i)); 
            }
        }
        
        return bResult; 
    }
    
    
    @Override
    public int hashCode()
    {
        // Built from the same name, properties and children that equals compares.
        return Objects.hash(name, props, children);
    }
    
    
    @Override
    public String toString()
    {
        return dump(this, 0);
    }
    
    
    /**
     * Each child is cleared recursively before the list is emptied, so a child that is also
     * referenced elsewhere is emptied there too.
     */
    public void clear()
    {
        props.clear();
        for (PropertyGroup child : children)
        {
            child.clear();
        }
        children.clear();
    }
    
    
    /**
     * Children keep insertion order, which getChild, equals and dump depend on.
     */
    public void addChild(PropertyGroup group)
    {
        children.add(group);
    }

    
    
    /**
     * Every key must be a String, or toArray throws ArrayStoreException. Sorting both key arrays
     * makes the result independent of hash order: {b=1, a=2} and {a=2, b=1} both become [a, b] and
     * compare equal.
     */
    private boolean propertiesEqual(Properties prop1, Properties prop2)
    {
        String[] aKeys1 = prop1.keySet().toArray(new String[0]);
        Arrays.sort(aKeys1);
        
        String[] aKeys2 = prop2.keySet().toArray(new String[0]);
        Arrays.sort(aKeys2);

        boolean result = (aKeys1.length == aKeys2.length);
        if (result == true)
        {
            for (int i = 0; (i < aKeys1.length) && (result == true); i++)
            {
                result &= aKeys1[i].equals(aKeys2[i]);
                if (result == true)
                {
                    Object value1 = prop1.get(aKeys1[i]);
                    Object value2 = prop2.get(aKeys2[i]);
                    result &= (value1 == null) && (value2 == null) || (value1 != null) && (value1.equals(value2));
                }
            }
        }
        return result;
    }
    
    
    
    /**
     * Indents by two spaces per depth level, so a child at depth 1 gets "  " before its header
     * lines and "    " before its properties. A null or empty name is printed as MAIN. Children
     * are rendered at nDepth + 1 between this group's keys and its closing rule.
     */
    private String dump(PropertyGroup group, int nDepth)
    {
        StringBuilder sb = new StringBuilder();
        
        StringBuilder sbIndent = new StringBuilder();
        for (int i = 0; i < nDepth; i++)
        {
            sbIndent.append("  ");
        }
        
        
        String sName = group.getName();
        if ((sName == null) || (sName.length() == 0))
        {
            sName = "MAIN";
        }
        
        sb.append(sbIndent).append("----------------------------------------------\n");
        sb.append(sbIndent).append("GROUP ").append(sName).append("\n");
        sb.append(sbIndent).append("----------------------------------------------\n");

        Properties props = group.getProperties();
        
        String[] aPropKeys = props.keySet().toArray(new String[0]);
        Arrays.sort(aPropKeys);
        
        for (String key : aPropKeys)
        {
            sb.append(sbIndent).append("  ").append(key).append(" = '").append(props.get(key)).append("';").append("\n");
        }
        
        for (int i = 0; i < group.getChildCount(); i++)
        {
            PropertyGroup child = group.getChild(i);
            sb.append(dump(child, nDepth + 1));
        }
        return sb.append(sbIndent).append("----------------------------------------------\n").toString();
    }
}

/*
 * Keeps a Swing combo box model in sorted order: the constructors sort the initial items, and each
 * add or insert finds the first element greater than the new one and inserts there. Order comes
 * from the comparator when one is given, otherwise from each element's Comparable natural order.
 */
package com.alnolix.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * 	To represent the insert sorted combobox model.
 */
public class SortedComboBoxModel extends DefaultComboBoxModel {

    private Comparator comparator;

    /**
     * Sorts the caller's vector in place and returns that same object; a null comparator means
     * natural ordering.
     */
    protected static Vector sortVector(Vector v, Comparator comp) {
        Collections.sort(v, comp);
        return v;
    }

    protected static Object[] sortArray(Object[] obj, Comparator comp) {
        Arrays.sort(obj, comp);
        return obj;
    }

    public SortedComboBoxModel() {
        super();
    }

    public SortedComboBoxModel(Comparator comp) {
        this.comparator = comp;
    }

    public SortedComboBoxModel(Object[] obj) {
        super(sortArray(obj, null));
    }

    public SortedComboBoxModel(Object[] obj, Comparator comp) {
        super(sortArray(obj, comp));
        this.comparator = comp;
    }

    public SortedComboBoxModel(Vector v) {
        this(v, null);
    }

    public SortedComboBoxModel(Vector v, Comparator comp) {
        super(sortVector(v, comp));
        this.comparator = comp;
    }

    public void addElement(Object elem) {
        this.insertElementAt(elem, 0);
    }

    /**
     * The index argument is ignored and overwritten by the search. Equal elements keep arrival
     * order: inserting 3 into [1, 3, 5] stops at index 2, after the existing 3.
     */
    public void insertElementAt(Object elem, int index) {
        int size = this.getSize();

        //  Determine where to insert element to keep model in sorted order

        for (index = 0; index < size; index++) {
            if (comparator != null) {
                Object o = this.getElementAt(index);

                if (comparator.compare(o, elem) > 0)
                    break;
            } else {
                Comparable c = (Comparable) this.getElementAt(index);
                if (c.compareTo(elem) > 0)
                    break;
            }
        }

        super.insertElementAt(elem, index);
    }
}

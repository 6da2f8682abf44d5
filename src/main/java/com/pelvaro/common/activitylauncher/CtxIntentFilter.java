/*
 * An IntentFilter whose equality and hash depend only on its actions and categories, compared as
 * unordered collections. equals checks the exact runtime class, then calls isIteratorEqual, which
 * runs compare in both directions. getIterator maps the int keys to the matching IntentFilter
 * iterator. hashCode sums element hashes so that order does not affect it.
 */
package com.pelvaro.common.activitylauncher;

import android.content.IntentFilter;

import java.util.Iterator;

/**
 * To be used as a local intent filter that registers the scheme, authority,
 * type, category and action
 *
 */
public class CtxIntentFilter extends IntentFilter {
    /**
     * Selector keys understood by getIterator; only ACTION and CATEGORY take part in equals and
     * hashCode.
     */
    private static final int ACTION = 1;
    private static final int AUTHORITY = 5;
    private static final int CATEGORY = 2;
    private static final int PATH = 6;
    protected static final int SCHEMES = 4;
    public static final int TYPES = 3;
    
    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;
        
        if (object != null 
                && object.getClass() == this.getClass()) {
            if (this == object) {
                isEqual = true;
            } else {
                CtxIntentFilter rhs = (CtxIntentFilter) object;
                isEqual = isIteratorEqual(rhs, ACTION) &&
                        isIteratorEqual(rhs, CATEGORY);
        
            }
        }
        return isEqual;
    }
    
    public boolean isIteratorEqual(IntentFilter rhs, int key) {
        boolean isEqual = true;
        Iterator<?> lhsIterator = getIterator(this, key);
        Iterator<?> rhsIterator = getIterator(rhs, key);
        
        // getIterator can return null, either for an unknown key or when the filter's own iterator
        // is null. Null on both sides counts as equal; null on only one side does not.
        if (lhsIterator == null && rhsIterator == null) {
            isEqual = true;
        } else if (lhsIterator == null || rhsIterator == null) {
                isEqual = false;
        } else {
            // Checking both directions makes this a set comparison. Actions {A, B} and {B, A} are
            // equal, and {A, A} equals {A}, but {A} does not equal {A, B} because B is not found
            // in the left filter.
            isEqual = compare(lhsIterator,rhs,key) && compare(rhsIterator, this, key);
        }
        return isEqual;
    }
        
        private boolean compare(Iterator<?> iterator, IntentFilter compareTo, int type) {
        // every element must be found among the other filter's elements
        boolean equal = true;

        while(iterator.hasNext()) {
            Object next = iterator.next();
            boolean found = false;
            // A fresh iterator is fetched for each element because an iterator cannot be rewound
            // after the inner scan.
            Iterator<?> lhsIterator = getIterator(compareTo, type);
            if(lhsIterator != null) {
                while(!found && lhsIterator.hasNext()) {
                    Object lhs = lhsIterator.next();
                    if(next.equals(lhs)) {
                        found = true;
                    }
                }
            }
            if(found) {
                continue;
            }
            equal = false;
            break;
        }
        return equal;
    }
        
    private Iterator<?> getIterator(IntentFilter intent, int key) {
        Iterator<?> retVal = null;

        if (ACTION == key) {
            retVal = intent.actionsIterator();
        } else if (CATEGORY == key) {
            retVal = intent.categoriesIterator();
        } else if (TYPES == key) {
            retVal = intent.typesIterator();
        } else if ((SCHEMES == key)) {
            retVal = intent.schemesIterator();
        } else if (AUTHORITY == key) {
            retVal = intent.authoritiesIterator();
        } else if (PATH == key) {
            retVal = intent.pathsIterator();
        }
        
        return retVal;
    }

    // order-independent hash of the elements, matching equals()
    private static int iteratorHash(Iterator<?> iterator) {
        int hash = 0;
        if (iterator != null) {
            while (iterator.hasNext()) {
                Object next = iterator.next();
                // Adding hashes makes the result independent of order, so {A, B} and {B, A} hash
                // alike.
                hash += next == null ? 0 : next.hashCode();
            }
        }
        return hash;
    }
    
    @Override
    public int hashCode() {
        int hashCode = 7;
        hashCode = 31 * hashCode
                + iteratorHash(actionsIterator());
        hashCode = 31 * hashCode
                + iteratorHash(categoriesIterator());

        return hashCode;
    }
}

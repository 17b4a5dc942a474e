/*
 * Joins the string forms of an iterable's elements with a separator.
 */
package com.sylatix.mchipengine.utils;

import java.util.Iterator;

public enum StringUtils {
    ;

    public static String join(Iterable<?> pColl, CharSequence separator) {
        Iterator<?> oIter;
        StringBuilder oBuilder = new StringBuilder();
        if ( pColl != null ) {
            oIter = pColl.iterator();
            boolean firstRun = true;
            while ( oIter.hasNext() ) {
                if (!firstRun) {
                    // The separator is always followed by a space. Null elements add no text but
                    // keep their separators, so [a, null, b] with "," gives "a, , b".
                    oBuilder.append(separator).append(" ");
                }
                Object object = oIter.next();
                if (object != null) {
                    oBuilder.append(object.toString());
                }
                firstRun = false;
            }
        }else{
            // A null collection yields the text "null", while an empty one yields an empty string.
            oBuilder.append("null");
        }
        return oBuilder.toString();
    }
}

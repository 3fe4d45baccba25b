/*
 * String-keyed map of values for one row, adding nothing to HashMap.
 */
package net.obsavex.cloud.word.model.xdb.review;

import java.util.HashMap;

public class RevTableRow extends HashMap<String,Object>{
    private static final long serialVersionUID = 1L;
    
    
}

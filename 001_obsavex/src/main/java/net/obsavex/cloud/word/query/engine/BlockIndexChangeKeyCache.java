/*
 * Maps QueryKey to QueryKey; getChangeTime builds a key from block id and index code and returns
 * the stored update time, or null.
 */
package net.obsavex.cloud.word.query.engine;

import java.sql.Timestamp;
import java.util.HashMap;

class BlockIndexChangeKeyCache extends HashMap<QueryKey, QueryKey> {
    private static final long serialVersionUID = 1L;

    Timestamp getChangeTime(String blockId, String indexCode) {
        QueryKey ik = super.get(new QueryKey(blockId, indexCode));
        return ik != null ? ik.getUpdateTime() : null;
    }
}

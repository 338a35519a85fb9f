package com.solnetro.db.manager;

/**
 * This class is used as a Database storage entity for sequence stored parameters on DB table.
 */
public class SequenceDTO {

    /**
     * These are plain public fields with no locking, so callers sharing one instance must
     * synchronize.
     */
    public long currentID;
    public long maxID;
}

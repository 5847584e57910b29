package uz.akfadealer.common.util.copy;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a COPY import: the number of rows copied and the ids the import touched. Also the
 * JSON value of the sync upload reply ({"size": n, "ids": [...]}).
 */
public class CopyResult {

    private long size;
    /**
     * Starts as an empty list, so a result made by build() carries "ids": [] rather than null.
     */
    private List<Long> ids = new ArrayList<>();

    public CopyResult() {
    }

    public static CopyResult build(long size) {
        return new CopyResult().size(size);
    }

    public CopyResult size(long size) {
        this.size = size;
        return this;
    }

    /**
     * The given list is kept as it is, not copied; passing null replaces the empty default.
     */
    public CopyResult ids(List<Long> ids) {
        this.ids = ids;
        return this;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}

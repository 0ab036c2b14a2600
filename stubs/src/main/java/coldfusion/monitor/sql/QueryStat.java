package coldfusion.monitor.sql;

/**
 * Stands in for ColdFusion's coldfusion.monitor.sql.QueryStat: the statistics of one query; its size is counted by
 * the query monitor, which is null until started.
 */
public class QueryStat {
    static QueryMonitor qm;

    long size;

    public void setSize(long size) {
        qm.totalSize += size - this.size;
        this.size = size;
    }

    public long getSize() {
        return size;
    }
}

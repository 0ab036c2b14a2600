package coldfusion.monitor.sql;

/**
 * Stands in for ColdFusion's coldfusion.monitor.sql.QueryMonitor: the query monitor, which sums the sizes of the
 * query results once started.
 */
public class QueryMonitor {
    long totalSize;

    public void start() {
        QueryStat.qm = this;
    }

    public long getTotalSize() {
        return totalSize;
    }
}

package java.mixins.fusionreactor.api.jdbc;

/**
 * The agent's view of a JDBC driver or connection; made by ITransactionFactory.createJdbcDriverProxy.
 */
public interface IFRDriver {

    /**
     * True when the driver's class is excluded from tracking.
     */
    boolean isExcluded();
}

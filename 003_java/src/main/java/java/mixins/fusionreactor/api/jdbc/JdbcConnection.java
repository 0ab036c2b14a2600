package java.mixins.fusionreactor.api.jdbc;

/**
 * Types added to JDBC connections. No java.sql type may appear here: the boot loader cannot see
 * that module.
 */
public class JdbcConnection {

    public interface IConnection {
        void $fr$setMetaData(IFRDriver driver);
    }
}

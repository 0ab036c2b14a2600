package com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.otelsemantic.database;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;

import io.opentelemetry.proto.trace.v1.Span;

import java.util.Locale;

import static com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils.addAttribute;
import static com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils.getTxnInternalPropString;
import static com.valbevan.fusionreactor.plugin.observability.trace.internal.impl.TransactionTracer.OBFUSCATE_ATTRIBUTES;

public class JDBCSemanticAttributes {

    /**
     * Read once at class load from a JVM system property. It is false unless the property is set
     * to "true", and it only controls whether db.user is added.
     */
    private static final boolean ADD_EXTRA_ATTRIBUTES = Boolean.getBoolean("fr.observability.trace.jdbc.extra_attributes.enabled");

    public static void addJDBCSemanticAttributes(final BaseTransaction txn, Span.Builder spanBuilder) {
        JDBCMetricHolder jdbcTxn = (JDBCMetricHolder) txn;
        String databaseName = jdbcTxn.getDatabaseSourceName();
        if (databaseName == null || databaseName.isEmpty()) {
            // The data source name wins; the internal "__txn_db" property is used only when that
            // name is null or empty.
            databaseName = getTxnInternalPropString(jdbcTxn, "__txn_db");
        }

        // Locale.ROOT keeps the upper-casing independent of the default locale, so "select"
        // becomes "SELECT" on every system.
        String dbCommand = jdbcTxn.getSqlCommand().toUpperCase(Locale.ROOT);

        setSpanName(spanBuilder, dbCommand, databaseName, jdbcTxn.getTableName());

        if (!OBFUSCATE_ATTRIBUTES) {
            addAttribute(spanBuilder, "net.peer.name", getTxnInternalPropString(jdbcTxn, "__txn_host_name"));
            Object peerPort = jdbcTxn.getInternalProperty("__txn_host_port");
            if (peerPort != null) {
                addAttribute(spanBuilder, "net.peer.port", (int) peerPort);
            }
            if (ADD_EXTRA_ATTRIBUTES) {
                String user = getTxnInternalPropString(jdbcTxn, "__txn_user");
                if (user != null && !user.isEmpty()) {
                    addAttribute(spanBuilder, "db.user", user);
                }
            }
            addAttribute(spanBuilder, "db.statement", jdbcTxn.getPrintableStatement());

        } else {
            addAttribute(spanBuilder, "db.statement", jdbcTxn.getSecureDescription());
        }

        String txnProtocol = getTxnInternalPropString(txn, "__txn_protocol");
        // With no protocol recorded, the system falls back to "other_sql".
        addAttribute(spanBuilder, "db.system", txnProtocol == null ? "other_sql" : txnProtocol);
        if (databaseName != null && !databaseName.isEmpty()) {
            addAttribute(spanBuilder, "db.name", databaseName);
        }
        addAttribute(spanBuilder, "db.operation", dbCommand);
        if (jdbcTxn.getTableName() != null && !jdbcTxn.getTableName().isEmpty()) {
            addAttribute(spanBuilder, "db.sql.table", jdbcTxn.getTableName());
        }

        Object txnCfQueryName = jdbcTxn.getInternalProperty("__txn_cf_query_name");
        if (txnCfQueryName != null) {
            addAttribute(spanBuilder, "db.coldfusion.query.name", txnCfQueryName.toString());
            addAttribute(spanBuilder, "db.coldfusion.datasource.name", jdbcTxn.getInternalProperty("__txn_cf_dsn").toString());
        }
    }

    /**
     * Without a database name the builder's name is left as it is. Command "SELECT" with database
     * "shop" and table "users" gives "SELECT shop.users"; without a table the name is "SELECT
     * shop", and without a command it is just "shop".
     */
    private static void setSpanName(Span.Builder spanBuilder, String dbOperation, String dbName, String dbTableName) {
        if (dbName == null || dbName.isEmpty())
            return;

        if (dbOperation != null && !dbOperation.isEmpty()) {
            if (dbTableName != null && !dbTableName.isEmpty()) {
                spanBuilder.setName(dbOperation + ' ' + dbName + '.' + dbTableName);
            } else {
                spanBuilder.setName(dbOperation + ' ' + dbName);
            }
        } else {
            spanBuilder.setName(dbName);
        }
    }
}

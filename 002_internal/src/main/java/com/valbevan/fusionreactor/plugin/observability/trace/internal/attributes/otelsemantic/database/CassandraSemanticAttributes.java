package com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.otelsemantic.database;

import com.valbevan.apm.transit.txn.BaseTransaction;

import io.opentelemetry.proto.trace.v1.Span;

import static com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils.addAttribute;
import static com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils.getTxnInternalPropString;
import static com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils.getTxnPropString;
import static com.valbevan.fusionreactor.plugin.observability.trace.internal.impl.TransactionTracer.OBFUSCATE_ATTRIBUTES;

public class CassandraSemanticAttributes {

    public static void addCassandraSemanticAttributes(final BaseTransaction txn, Span.Builder spanBuilder) {
        // Keyspace and table come from internal properties, while host, port and dc below come
        // from the public properties through getTxnPropString.
        String keyspace = getTxnInternalPropString(txn, "__txn_keyspace");
        String tableName = getTxnInternalPropString(txn, "__txn_pivot");
        setSpanName(spanBuilder, txn.getSubFlavour(), keyspace, tableName);

        addAttribute(spanBuilder, "db.system", "cassandra");
        if (!OBFUSCATE_ATTRIBUTES) {
            addAttribute(spanBuilder, "net.peer.name", getTxnPropString(txn, "host"));
            String port = getTxnPropString(txn, "port");
            // The port is stored as text, so "9042" becomes the integer 9042. A null or empty
            // value adds no port, and non-numeric text makes Integer.parseInt throw
            // NumberFormatException.
            if (port != null && !port.isEmpty()) {
                addAttribute(spanBuilder, "net.peer.port", Integer.parseInt(port));
            }
            addAttribute(spanBuilder, "db.statement", txn.getDescription());
            addAttribute(spanBuilder, "db.cassandra.coordinator.dc", getTxnPropString(txn, "dc"));
        }

        addAttribute(spanBuilder, "db.name", keyspace);
        addAttribute(spanBuilder, "db.operation", txn.getSubFlavour());
        addAttribute(spanBuilder, "db.cassandra.table", tableName);
    }

    /**
     * Without a keyspace the builder's name is left unchanged. Operation "SELECT", keyspace "shop"
     * and table "orders" give "SELECT shop.orders"; with no table the name is "SELECT shop", and
     * with no operation it is just "shop".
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

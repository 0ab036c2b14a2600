package com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.otelsemantic.database;

import com.valbevan.apm.transit.txn.BaseTransaction;

import io.opentelemetry.proto.trace.v1.Span;

import static com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils.addAttribute;
import static com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils.getTxnInternalPropString;
import static com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils.getTxnPropString;
import static com.valbevan.fusionreactor.plugin.observability.trace.internal.impl.TransactionTracer.OBFUSCATE_ATTRIBUTES;

public class MongoDBSemanticAttributes {

    public static void addMongoDBConnectionSemanticAttributes(final BaseTransaction txn, Span.Builder spanBuilder) {
        // The transaction must have a parent. Collection and database come from the parent's
        // leading link, or from the grandparent when there is no leading link.
        BaseTransaction parent = txn.getParent();
        BaseTransaction mainMongoTxn = parent.getLeadingLink();
        String dbOperation, dbName, collectionName;
        dbOperation = getTxnInternalPropString(txn, "mongo_operation");
        if (mainMongoTxn != null) {
            collectionName = getTxnInternalPropString(mainMongoTxn, "__txn_coll_name");
            dbName = getTxnInternalPropString(mainMongoTxn, "__txn_db");
        } else {
            mainMongoTxn = parent.getParent();
            collectionName = getTxnInternalPropString(mainMongoTxn, "__txn_coll_name");
            dbName = getTxnInternalPropString(mainMongoTxn, "__txn_db");
        }

        if (dbOperation == null) {
            // A missing operation becomes "getMore" under a QueryBatch parent, and otherwise the
            // sub-flavour of the transaction that supplied the database and collection.
            dbOperation = parent.getFlavor().equals("QueryBatch") ? "getMore" : mainMongoTxn.getSubFlavour();
        }
        setMongoSpanName(spanBuilder, dbOperation, dbName, collectionName);

        addAttribute(spanBuilder, "db.system", "mongodb");

        if (!OBFUSCATE_ATTRIBUTES) {
            addAttribute(spanBuilder, "net.peer.ip", (String) txn.getPropertyUnsafe("host_address"));
            addAttribute(spanBuilder, "net.peer.name", (String) txn.getPropertyUnsafe("host"));

            Object port = txn.getPropertyUnsafe("port");
            // Only an Integer port is added; any other type, or null, is skipped.
            if (port instanceof Integer) {
                addAttribute(spanBuilder, "net.peer.port", (Integer) port);
            }
            addAttribute(spanBuilder, "db.statement", getTxnInternalPropString(txn, "mongo_statement"));
        }
        addAttribute(spanBuilder, "db.name", dbName);
        addAttribute(spanBuilder, "db.operation", dbOperation);
        addAttribute(spanBuilder, "db.mongodb.collection", collectionName);
    }

    public static void addMongoDBSemanticAttributes(final BaseTransaction txn, Span.Builder spanBuilder) {
        if (txn.getSubFlavour() != null) {
            // Only names the span, as flavour and sub-flavour joined by " - ", and adds no
            // attributes; without a sub-flavour the name is left unchanged.
            spanBuilder.setName(txn.getFlavor() + " - " + txn.getSubFlavour());
        }
    }

    public static void addMongoDBCommandSemanticAttributes(final BaseTransaction txn, Span.Builder spanBuilder) {
        String dbOperation = txn.getSubFlavour();
        // Unlike the connection path, the database and collection come from this transaction
        // itself, and the database is read from the public "db" property.
        String dbName = getTxnPropString(txn, "db");
        String collectionName = getTxnInternalPropString(txn, "__txn_coll_name");

        setMongoSpanName(spanBuilder, dbOperation, dbName, collectionName);
        if (!OBFUSCATE_ATTRIBUTES) {
            addAttribute(spanBuilder, "net.peer.name", (String) txn.getPropertyUnsafe("host_name"));
            Object port = txn.getPropertyUnsafe("port");
            if (port instanceof Integer) {
                addAttribute(spanBuilder, "net.peer.port", (Integer) port);
            }
            addAttribute(spanBuilder, "net.peer.ip", getTxnPropString(txn, "host_address"));
        }
        addAttribute(spanBuilder, "db.statement", txn.getDescription());
        addAttribute(spanBuilder, "db.name", dbName);
        addAttribute(spanBuilder, "db.operation", dbOperation);
        addAttribute(spanBuilder, "db.mongodb.collection", collectionName);
    }


    /**
     * Sets the span name as "operation db.collection"; the database name is left out when the
     * collection name already contains a '.'.
     */
    private static void setMongoSpanName(Span.Builder spanBuilder, String dbOperation, String dbName, String tableName) {
        // With no operation, nothing is named. Operation "find", database "shop" and collection
        // "orders" give "find shop.orders", and collection "shop.orders" also gives "find
        // shop.orders". With no database the name is "find orders", and with neither it is just
        // "find".
        if (dbOperation == null || dbOperation.isEmpty()) {
            return;
        }

        StringBuilder spanName = new StringBuilder(dbOperation);
        if (dbName != null || tableName != null) {
            spanName.append(' ');
        }

        if (dbName != null && (tableName == null || tableName.indexOf('.') == -1)) {
            spanName.append(dbName);
            if (tableName != null) {
                spanName.append('.');
            }
        }

        if (tableName != null) {
            spanName.append(tableName);
        }

        spanBuilder.setName(spanName.toString());
    }

}

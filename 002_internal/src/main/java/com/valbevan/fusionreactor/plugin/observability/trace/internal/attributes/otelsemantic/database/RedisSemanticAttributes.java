package com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.otelsemantic.database;

import com.valbevan.apm.transit.txn.BaseTransaction;

import io.opentelemetry.proto.trace.v1.Span;

import static com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils.addAttribute;
import static com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils.getTxnInternalPropString;
import static com.valbevan.fusionreactor.plugin.observability.trace.internal.impl.TransactionTracer.OBFUSCATE_ATTRIBUTES;

public class RedisSemanticAttributes {

    public static void addRedisSemanticAttributes(final BaseTransaction txn, Span.Builder spanBuilder) {
        String dbOperation = txn.getSubFlavour();
        spanBuilder.setName(dbOperation);
        addAttribute(spanBuilder, "db.system", "redis");

        if (!OBFUSCATE_ATTRIBUTES) {
            // The whole data source string is used as the peer name, without splitting off a port.
            addAttribute(spanBuilder, "net.peer.name", getTxnInternalPropString(txn, "__txn_data_source"));
            Object port = txn.getPropertyUnsafe("port");
            if (port != null) {
                addAttribute(spanBuilder, "net.peer.port", (Integer) port);
            }
            addAttribute(spanBuilder, "db.statement", txn.getDescription());
        }

        addAttribute(spanBuilder, "db.operation", dbOperation);

        // The database index is read from the internal "__txn_db" property and is added only when
        // present.
        Object dbIndex = txn.getInternalProperty("__txn_db");
        if (dbIndex != null) {
            addAttribute(spanBuilder, "db.redis.database_index", (Integer) dbIndex);
        }
    }

}

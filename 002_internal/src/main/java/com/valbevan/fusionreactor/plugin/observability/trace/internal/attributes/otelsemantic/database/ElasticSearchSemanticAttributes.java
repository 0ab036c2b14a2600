package com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.otelsemantic.database;

import com.valbevan.apm.transit.txn.BaseTransaction;

import io.opentelemetry.proto.trace.v1.Span;

import static com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils.addAttribute;
import static com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils.getTxnInternalPropString;
import static com.valbevan.fusionreactor.plugin.observability.trace.internal.impl.TransactionTracer.OBFUSCATE_ATTRIBUTES;

public class ElasticSearchSemanticAttributes {

    public static void addElasticsearchSemanticAttributes(final BaseTransaction txn, Span.Builder spanBuilder) {
        addAttribute(spanBuilder, "db.system", "elasticsearch");

        String txnPivot = getTxnInternalPropString(txn, "__txn_pivot");
        // An empty pivot, or the literal "[]", adds no index attribute.
        if (txnPivot != null && !txnPivot.isEmpty() && !txnPivot.equals("[]")) {
            addAttribute(spanBuilder, "db.elasticsearch.index", txnPivot);
        }

        // Only the first direct child is checked; with no children, the transaction's own
        // sub-flavour names the span.
        BaseTransaction childTxn = txn.getDirectChildren().size() > 0 ? txn.getDirectChildren().get(0) : null;
        if (childTxn != null && childTxn.getFlavor().equals("HttpClient")) {
            //set the statement to be method and url e.g. "POST /logs/_search"
            addAttribute(spanBuilder, "db.statement", childTxn.getSubFlavour() + " " + childTxn.getInternalProperty("path"));
            spanBuilder.setName(childTxn.getSubFlavour());
            // set the db.operation to be the method
            addAttribute(spanBuilder, "db.operation", childTxn.getSubFlavour());
        } else {
            spanBuilder.setName(txn.getSubFlavour());
            addAttribute(spanBuilder, "db.operation", txn.getSubFlavour());
        }

        if (!OBFUSCATE_ATTRIBUTES) {
            String dataSource = getTxnInternalPropString(txn, "__txn_data_source");
            if (dataSource != null) {
                // String.split drops trailing empty strings, so "host:" yields just ["host"] and
                // adds no port. "localhost:9200" yields port 9200 and name "localhost". A
                // non-numeric last part makes parseInt throw NumberFormatException.
                String[] hostnameAndPort = dataSource.split(":");
                //      If port is specified the last element will be the port
                if (hostnameAndPort.length > 1) {
                    addAttribute(spanBuilder, "net.peer.port", Integer.parseInt(hostnameAndPort[hostnameAndPort.length - 1]));
                }

                // if there are multiple ':' in the address we'll need to join `hostnameAndPort.length-1` elements back together
                if (hostnameAndPort.length > 2) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < hostnameAndPort.length - 1; i++) {
                        if (i > 0) {
                            sb.append(':');
                        }
                        sb.append(hostnameAndPort[i]);
                    }
                    addAttribute(spanBuilder, "net.peer.name", sb.toString());
                } else if (hostnameAndPort.length > 0 && !hostnameAndPort[0].isEmpty()) {
                    addAttribute(spanBuilder, "net.peer.name", hostnameAndPort[0]);
                }
            }
        }
    }
}

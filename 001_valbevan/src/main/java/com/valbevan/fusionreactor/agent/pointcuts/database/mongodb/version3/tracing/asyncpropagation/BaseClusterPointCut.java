/*
 * Hands trace context and transaction to the callback of an async server selection in the MongoDB
 * driver. This only happens when the callback is an FRSingleResultCallback. A pending context
 * staged in MongoMixinUtils takes priority over the thread's current one. The staged value is
 * cleared once read, so it cannot carry into a later selection. The transaction follows the same
 * order: the staged parent transaction first, then the thread's current transaction.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.tracing.asyncpropagation;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Modifier;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.mongo.MongoMixinUtils;
import java.mixins.fusionreactor.api.mongo.SingleResultCallback;

/**
 * Matches selectServerAsync in both the older and the internal BaseCluster package layouts. It
 * moves the pending trace context, or else the caller's, onto the selection callback.
 */
public class BaseClusterPointCut extends AbstractPointCut {

    @Override public boolean classMatches(String className, ClassReader cr, Class<?> classBeingRedefined, ClassLoader loader) {
        return "com/mongodb/connection/BaseCluster".equals(className)
            || "com/mongodb/internal/connection/BaseCluster".equals(className)
            ;
    }

    @Override public boolean matches(ClassLoader cl, ClassReader cr, Class<?> clazz, String className, int access,
                                     String name, String desc, String signature, String[] exceptions) {
        // Requires a public selectServerAsync whose first two parameters are a ServerSelector and
        // a SingleResultCallback from either the older or the internal async package.
        return "selectServerAsync".equals(name) && Modifier.isPublic(access) &&
            (desc.startsWith("(Lcom/mongodb/selector/ServerSelector;Lcom/mongodb/async/SingleResultCallback;")
                || desc.startsWith("(Lcom/mongodb/selector/ServerSelector;Lcom/mongodb/internal/async/SingleResultCallback;"));
    }

    @Override public boolean isActive() {
        // Enabled unless the system property is set to something other than true, ignoring case.
        return Boolean.parseBoolean(System.getProperty("fr.observability.trace.mongodb.listener.enabled", "true"));
    }

    @Override public AbstractAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override public void start(Object[] args) {
                // Index 1 is the second parameter, the callback, matching the descriptor checked
                // in matches.
                Object callback = PointCutUtil.getMethodArgument(args, 1);

                // Other callback types are left alone.
                if (callback instanceof SingleResultCallback.FRSingleResultCallback) {
                    // With nothing pending, the selection runs on the caller's thread: its own context
                    // and transaction are the ones handed over.
                    Object traceContext = MongoMixinUtils.getTraceContext();
                    ITraceAPIWrapper api = Management.getTracesAPIWrapper();
                    if (traceContext == null && api != null && api.shouldPropagateContext(api.getCurrentContext())) {
                        traceContext = api.getCurrentContext();
                    }
                    ((SingleResultCallback.FRSingleResultCallback) callback).$fr$setTraceContext(traceContext);
                    // Cleared even when the pending value was null, so each staged context serves
                    // at most one selection.
                    MongoMixinUtils.clearTraceContext();

                    ITransaction parentTx = MongoMixinUtils.getParentTransaction();
                    if (parentTx == null) {
                        parentTx = Management.getTransactionFactory().currentTransaction();
                    }
                    // A null transaction is not written, so the callback keeps whatever it already
                    // held.
                    if (parentTx != null) {
                        ((SingleResultCallback.FRSingleResultCallback) callback).$fr$setTxn(parentTx);
                    }
                }
            }
        };
    }
}

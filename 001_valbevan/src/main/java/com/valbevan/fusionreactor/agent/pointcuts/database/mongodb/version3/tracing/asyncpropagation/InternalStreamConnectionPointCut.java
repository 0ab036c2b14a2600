/*
 * Attaches the thread's current trace context to the callback of async open, read and send calls
 * on a MongoDB internal stream connection. The callback's position differs per method, so argIndex
 * maps the running method's name to it. Context and transaction are set only when the callback is
 * an FRSingleResultCallback and the trace API agrees to propagate. The transaction comes solely
 * from the parent staged in MongoMixinUtils, and it is not cleared here.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.tracing.asyncpropagation;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.mongo.MongoMixinUtils;
import java.mixins.fusionreactor.api.mongo.SingleResultCallback;

public class InternalStreamConnectionPointCut extends AbstractPointCut {

    @Override public boolean classMatches(String className, ClassReader cr, Class<?> classBeingRedefined, ClassLoader loader) {
        return "com/mongodb/connection/InternalStreamConnection".equals(className)
            || "com/mongodb/internal/connection/InternalStreamConnection".equals(className)
            ;
    }

    @Override public boolean matches(ClassLoader cl, ClassReader cr, Class<?> clazz, String className, int access,
                                     String name, String desc, String signature, String[] exceptions) {
        // Names alone decide the match, so every overload of the three methods, with any access,
        // is instrumented.
        return "openAsync".equals(name) || "readAsync".equals(name) || "sendMessageAsync".equals(name);
    }

    @Override public boolean isActive() {
        return Boolean.parseBoolean(System.getProperty("fr.observability.trace.mongodb.listener.enabled", "true"));
    }

    @Override public AbstractAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override public void start(Object[] args) {
                // The callback index depends on which of the three methods is running.
                Object callback = PointCutUtil.getMethodArgument(args, argIndex(PointCutUtil.getMethodName(args)));

                if (callback instanceof SingleResultCallback.FRSingleResultCallback) {
                    ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();

                    if (tracesAPIWrapper != null) {
                        Object currentCtx = tracesAPIWrapper.getCurrentContext();

                        // When propagation is declined, neither context nor transaction is set.
                        if (tracesAPIWrapper.shouldPropagateContext(currentCtx)) {
                            ((SingleResultCallback.FRSingleResultCallback) callback).$fr$setTraceContext(currentCtx);

                            ITransaction parentTx = MongoMixinUtils.getParentTransaction();
                            // The thread's current transaction is not used as a fallback here.
                            if (parentTx != null) {
                                ((SingleResultCallback.FRSingleResultCallback) callback).$fr$setTxn(parentTx);
                            }
                        }
                    }
                }
            }
        };
    }

    // Position of the callback argument in the instrumented method
    private int argIndex(String name) {
        // For example readAsync yields 1, the second argument; any other name falls back to 0.
        switch(name) {
            case "openAsync":
                return 0;
            case "readAsync":
                return 1;
            case "sendMessageAsync":
                return 2;
            default:
                return 0;
        }
    }
}

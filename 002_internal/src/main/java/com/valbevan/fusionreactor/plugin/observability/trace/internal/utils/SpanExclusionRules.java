/*
 * Builds, once at class load, the list of rules that decide whether a transaction is kept out of
 * span creation. Each rule is added only when its system property enables it, so changes to those
 * properties after loading have no effect. TracingUtils.rejectSpanCreation runs the rules in the
 * order they were added here.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.utils;

import com.valbevan.apm.transit.txn.BaseTransaction;

import io.opentelemetry.context.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SpanExclusionRules {
    /**
     * Set of transaction flavors which should be rejected from being converted to spans.
     */
    private static final Set<String> REJECTED_FLAVOURS = new HashSet<>();
    /**
     * Flavors rejected only for master transactions started with no surrounding trace context,
     * filled from a separate property.
     */
    private static final Set<String> REJECTED_MASTER_FLAVOURS = new HashSet<>();
    public static final List<ISpanExclusionRule> spanExclusionRules = new ArrayList<>();

    public interface ISpanExclusionRule {
        boolean shouldExcludeSpan(BaseTransaction baseTransaction);
    };

    static {
        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case, so this rule is absent by default.
        if (Boolean.getBoolean("fr.observability.trace.is_test_suite")) {
            spanExclusionRules.add(new ISpanExclusionRule() {
                @Override
                public boolean shouldExcludeSpan(BaseTransaction baseTransaction) {
                    // Transactions without a description are never excluded by this rule.
                    if (baseTransaction.getDescription() == null) return false;
                    return baseTransaction.getDescription().endsWith("v1/traces");
                }
            });
        }

        // Both feature properties default to "true", so these built-in flavors are added only when
        // a property is explicitly set to something other than "true".
        if ( !Boolean.parseBoolean(System.getProperty("fr.observability.trace.sampling.fullmongotrace.enabled", "true")) ){
            REJECTED_FLAVOURS.addAll(Arrays.asList("MongoDB", "ReadOperation", "WriteOperation", "QueryBatch", "Mongo Results"));
        }

        if ( !Boolean.parseBoolean(System.getProperty("fr.observability.trace.sampling.cftag.enabled", "true")) ){
            REJECTED_FLAVOURS.addAll(Arrays.asList("CFLDAP", "CFFTP", "CFHTTP", "CFIMAP", "CFPOP", "CFMAIL", "CFTASK", "CFTHREAD", "CFUDF"));
        }

        /*
            Note: here we add flavors populated from sysprop fr.observability.trace.sampling.rejected.flavours.singular
         */
        TracingUtils.parseSystemPropertyToSet(REJECTED_FLAVOURS, "fr.observability.trace.sampling.rejected.flavours.singular");
        // The flavor rule is registered only if at least one source added a flavor; an empty set
        // adds no rule at all.
        if (!REJECTED_FLAVOURS.isEmpty()) {
            spanExclusionRules.add(new ISpanExclusionRule() {
                @Override
                public boolean shouldExcludeSpan(BaseTransaction baseTransaction) {
                    return REJECTED_FLAVOURS.contains(baseTransaction.getFlavor());
                }
            });
        }
        // Example: setting the mastertxn property to "CFHTTP" excludes a master CFHTTP transaction
        // only when Context.current() is the root context, meaning no parent context is active.
        TracingUtils.parseSystemPropertyToSet(REJECTED_MASTER_FLAVOURS, "fr.observability.trace.sampling.rejected.flavours.singular.mastertxn");
        if (!REJECTED_MASTER_FLAVOURS.isEmpty()) {
            spanExclusionRules.add(new ISpanExclusionRule() {
                @Override
                public boolean shouldExcludeSpan(BaseTransaction baseTransaction) {
                    return baseTransaction.isMasterTransaction() && REJECTED_MASTER_FLAVOURS.contains(baseTransaction.getFlavor()) && Context.current() == Context.root();
                }
            });
        }
    }
}

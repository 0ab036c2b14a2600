/*
 * Wraps an OpenTelemetry Scope for callers of IScopeWrapper; close tolerates a null scope and
 * closes the underlying scope at most once.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.impl;

import io.opentelemetry.context.Scope;

import java.management.fusionreactor.IScopeWrapper;

public class ScopeWrapper implements IScopeWrapper {
    private Scope scope;

    public ScopeWrapper(Scope scope) {
        this.scope = scope;
    }

    @Override
    public void close() {
        if(scope != null) {
            scope.close();
            scope = null;
        }
    }
}

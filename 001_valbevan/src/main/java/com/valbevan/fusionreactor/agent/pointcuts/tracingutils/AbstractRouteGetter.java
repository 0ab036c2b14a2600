package com.valbevan.fusionreactor.agent.pointcuts.tracingutils;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Map;

/**
 * Reads the templated route of a request (for example "/users/{id}") and the values of its template variables.
 */
public abstract class AbstractRouteGetter {

    protected abstract String getTemplatedRoute(Object request);

    protected abstract Map<String, String> getTemplateVariables(Object request);

    /**
     * Puts the request's templated route on the transaction as "Request/TemplatedRoute" and its template variables
     * as "Request/PathParameters"; either is left out when the request has none.
     */
    public void setRoute(BaseTransaction transaction, Object request) {
        String route = getTemplatedRoute(request);
        if (route != null) {
            transaction.setPropertyUnsafe("Request/TemplatedRoute", route);
        }
        Map<String, String> variables = getTemplateVariables(request);
        if (variables != null) {
            transaction.setPropertyUnsafe("Request/PathParameters", variables);
        }
    }
}

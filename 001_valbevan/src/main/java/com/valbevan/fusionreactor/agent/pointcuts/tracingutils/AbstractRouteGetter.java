package com.valbevan.fusionreactor.agent.pointcuts.tracingutils;

import java.util.Map;

/**
 * Reads the templated route of a request (for example "/users/{id}") and the values of its template variables.
 */
public abstract class AbstractRouteGetter {

    protected abstract String getTemplatedRoute(Object request);

    protected abstract Map<String, String> getTemplateVariables(Object request);
}

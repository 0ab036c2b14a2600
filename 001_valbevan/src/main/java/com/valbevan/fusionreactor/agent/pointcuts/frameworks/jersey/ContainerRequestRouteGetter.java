/*
 * Adapts Jersey container requests to AbstractRouteGetter. It casts each request to the
 * $fr$IContainerRequest mixin interface, then reads the templated route and the path-parameter map
 * from it. GETTER is the single shared instance.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.fusionreactor.agent.pointcuts.tracingutils.AbstractRouteGetter;

import java.mixins.fusionreactor.api.jersey.ContainerRequest;
import java.util.Map;

class ContainerRequestRouteGetter extends AbstractRouteGetter {
    public static ContainerRequestRouteGetter GETTER = new ContainerRequestRouteGetter();

    /**
     * The private constructor means GETTER is the only instance.
     */
    private ContainerRequestRouteGetter() {
    }

    @Override
    protected String getTemplatedRoute(Object request) {
        return ((ContainerRequest.$fr$IContainerRequest) request).$fr$getTemplatedRoute();
    }

    @Override
    protected Map<String, String> getTemplateVariables(Object request) {
        return ((ContainerRequest.$fr$IContainerRequest) request).$fr$getTemplatePathParams();
    }
}

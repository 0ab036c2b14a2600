package org.glassfish.jersey.grizzly2.httpserver;

/**
 * Test stand-in named as Jersey's Grizzly container, so that GrizzlyContainerServicePointCut weaves it.
 */
public class GrizzlyHttpContainer {
    public void service(Object request, Object response) {
        if ("boom".equals(String.valueOf(request))) {
            throw new IllegalStateException("boom");
        }
    }
}

package com.valbevan.fusionreactor.server.discovery.api;

/**
 * The application servers the agent recognises.
 */
public enum Server {
    UNKNOWN, TOMCAT, JETTY, WILDFLY, COLDFUSION
}

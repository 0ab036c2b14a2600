/*
 * Identifies the application server by checking launcher system properties in a fixed order, and
 * returns an IServer that holds the result and never knows a version.
 */
package com.valbevan.fusionreactor.server.discovery.api;

/**
 * Recognises the application server by the system properties its launcher sets.
 */
public class ServerLookup implements IServerLookup {

    @Override
    public IServer getServer() {
        // Properties are read afresh on each call, and each call returns a new IServer object.
        final Server server;
        // ColdFusion runs on Tomcat, so it is checked first.
        if (System.getProperty("coldfusion.home") != null) {
            server = Server.COLDFUSION;
        } else if (System.getProperty("jboss.home.dir") != null) {
            // A process that sets both jboss.home.dir and a catalina property is reported as
            // WILDFLY, because this check comes first.
            server = Server.WILDFLY;
        } else if (System.getProperty("catalina.home") != null || System.getProperty("catalina.base") != null) {
            // Either catalina property alone is enough.
            server = Server.TOMCAT;
        } else if (System.getProperty("jetty.home") != null) {
            server = Server.JETTY;
        } else {
            server = Server.UNKNOWN;
        }
        return new IServer() {
            @Override
            public Server getServer() {
                return server;
            }

            @Override
            public String getVersion() {
                return null;
            }
        };
    }
}

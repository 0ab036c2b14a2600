package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.mixins.fusionreactor.api.jersey.ContainerRequest;
import java.util.Map;

/**
 * A pointcut for the Jersey application's handling of a request: when {@code ApplicationHandler.handle} returns, the
 * route template of the matched resource and its path parameters are put on the thread's active transaction (the
 * web request of the container) through {@link ContainerRequestRouteGetter}. It also holds the request helpers of
 * the Jersey pointcuts.
 */
public class WebApplicationPointCut extends AbstractPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return className.equals("org/glassfish/jersey/server/ApplicationHandler");
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
                           String signature, String[] exceptions) {
        return name.equals("handle") && desc.startsWith("(Lorg/glassfish/jersey/server/ContainerRequest;)");
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override
            public void finish(Object[] args) {
                ITransit transit = AgentImplementationHook.getTransit();
                BaseTransaction transaction = transit != null ? transit.getActiveTransaction() : null;
                Object request = PointCutUtil.getMethodArgument(args, 0);
                if (transaction != null && request instanceof ContainerRequest.$fr$IContainerRequest) {
                    ContainerRequestRouteGetter.GETTER.setRoute(transaction, request);
                }
            }
        };
    }

    /**
     * Parses a query string into its parameters, in order of first appearance: "a=1&b=2&a=3" gives a=[1, 3], b=[2].
     * Names and values are URL-decoded as UTF-8; a parameter without '=' has the empty value.
     */
    public static Map<String, String[]> convertToMap(String queryString) {
        Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
        for (String pair : queryString.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            List<String> list = values.get(name);
            if (list == null) {
                list = new ArrayList<String>();
                values.put(name, list);
            }
            list.add(value);
        }
        Map<String, String[]> result = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, List<String>> e : values.entrySet()) {
            result.put(e.getKey(), e.getValue().toArray(new String[0]));
        }
        return result;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}

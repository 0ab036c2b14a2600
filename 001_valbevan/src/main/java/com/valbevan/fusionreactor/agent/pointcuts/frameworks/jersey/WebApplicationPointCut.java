package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Request helpers of the Jersey pointcuts.
 */
public class WebApplicationPointCut {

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

package com.valbevan.fusionreactor.agent.classloader;

import com.valbevan.fusionreactor.agent.Agent;

import java.util.List;

/**
 * Classloader used for mixing FR classes with user classes. This classloader only loads the passed in list of class names, rest are loaded by the foreign classloader.
 */
public class TracingClassesClassLoader extends JarPathClassLoader {
    private final static String[] path = new String[]{"com.valbevan.fusionreactor.resources/tracingclasses"};
    private final ClassLoader      foreignClassLoader;
    private final List<String>      ourClassNames;

    /**
     * @param foreignClassLoader the classloader used to load other classes
     * @param ourClassNames list of class names we expect to be loaded by this loader
     */
    public TracingClassesClassLoader(final ClassLoader foreignClassLoader, final List<String> ourClassNames) {
        super(path, foreignClassLoader, Agent.class.getClassLoader(), null);
        this.foreignClassLoader = foreignClassLoader;
        this.ourClassNames = ourClassNames;
    }

    @Override
    protected synchronized Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
        // Only names in ourClassNames are loaded from the tracing classes path. Everything else,
        // java.* included, goes to the foreign loader, and the resolve flag is not passed on.
        if (ourClassNames.contains(name)) {
            return super.loadClass(name, resolve);
        } else {
            return foreignClassLoader.loadClass(name);
        }
    }

}

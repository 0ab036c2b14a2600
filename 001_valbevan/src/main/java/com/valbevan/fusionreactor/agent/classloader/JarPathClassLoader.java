package com.valbevan.fusionreactor.agent.classloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.ProtectionDomain;

/**
 * A class loader that defines classes from class files kept as resources under one or more paths of another loader
 * (for example inside the agent jar): class {@code a.b.C} comes from {@code <path>/a/b/C.class}, read through the
 * resource loader. A class found there is defined by this loader; any other goes to the parent.
 */
public class JarPathClassLoader extends ClassLoader {
    private final String[] paths;
    private final ClassLoader resourceLoader;
    private final ProtectionDomain protectionDomain;

    /**
     * @param paths            resource folders holding class files, without trailing '/'
     * @param parent           the loader of every class not found under the paths
     * @param resourceLoader   the loader that reads the class files
     * @param protectionDomain the domain of the defined classes, null for the default
     */
    public JarPathClassLoader(String[] paths, ClassLoader parent, ClassLoader resourceLoader, ProtectionDomain protectionDomain) {
        super(parent);
        this.paths = paths;
        this.resourceLoader = resourceLoader;
        this.protectionDomain = protectionDomain;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = readClass(name);
                if (bytes == null) {
                    return super.loadClass(name, resolve);
                }
                c = defineClass(name, bytes, 0, bytes.length, protectionDomain);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    /**
     * @return the bytes of the class file of this binary name under the first path that has it, or null
     */
    private byte[] readClass(String name) {
        if (resourceLoader == null) {
            return null;
        }
        String file = name.replace('.', '/') + ".class";
        for (String path : paths) {
            InputStream in = resourceLoader.getResourceAsStream(path + "/" + file);
            if (in == null) {
                continue;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } catch (IOException e) {
                return null;
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }
}

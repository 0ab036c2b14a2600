/*
 * Supports ASM's COMPUTE_FRAMES by naming the nearest superclass that two types share. Class bytes
 * are fetched and parsed again each time a type is looked up; nothing is cached between calls.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * A ClassWriter whose common superclass lookup reads the class files of the woven class's loader as resources,
 * so that computing frames loads no class. A type whose class file cannot be read ends the walk at
 * java/lang/Object.
 */
public class LoaderClassWriter extends ClassWriter {
    private static final String OBJECT = "java/lang/Object";
    private final ClassLoader loader;

    public LoaderClassWriter(int flags, ClassLoader loader) {
        super(flags);
        this.loader = loader;
    }

    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        // Equal names return at once, without reading any resource.
        if (type1.equals(type2)) {
            return type1;
        }
        ClassReader r1 = read(type1);
        ClassReader r2 = read(type2);
        // Interfaces, and types whose bytes cannot be read, are merged to Object.
        if (r1 == null || r2 == null || isInterface(r1) || isInterface(r2)) {
            return OBJECT;
        }
        Set<String> supers = new HashSet<String>();
        // Collects type1 and all its ancestors, for example ArrayList, AbstractList,
        // AbstractCollection, Object.
        for (String t = type1; t != null; t = superName(t)) {
            supers.add(t);
        }
        // Walks type2's chain upward, so the first hit is the nearest shared ancestor; for
        // ArrayList and LinkedList that is AbstractList.
        for (String t = type2; t != null; t = superName(t)) {
            if (supers.contains(t)) {
                return t;
            }
        }
        return OBJECT;
    }

    private static boolean isInterface(ClassReader r) {
        return (r.getAccess() & Opcodes.ACC_INTERFACE) != 0;
    }

    private String superName(String type) {
        // Ends the walk at Object, so its class file is never read.
        if (OBJECT.equals(type)) {
            return null;
        }
        ClassReader r = read(type);
        // An unreadable ancestor ends the chain at that point.
        return r == null ? null : r.getSuperName();
    }

    private ClassReader read(String type) {
        String resource = type + ".class";
        // A null loader stands for the bootstrap loader, so the system loader's resources are
        // searched instead.
        InputStream in = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        try {
            return new ClassReader(in);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}

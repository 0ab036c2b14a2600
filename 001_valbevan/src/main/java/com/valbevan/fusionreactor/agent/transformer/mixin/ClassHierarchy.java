package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.FieldVisitor;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The classes around one class being woven, read as resources of its class loader and never loaded, so that weaving
 * cannot start the loading of the classes it looks at.
 */
final class ClassHierarchy {
    private static final String OBJECT = "java/lang/Object";

    /**
     * Header, fields and methods of one class file.
     */
    static final class Info extends ClassVisitor {
        int access;
        String name;
        String superName;
        String[] interfaces;
        final Map<String, Ref> fields = new HashMap<String, Ref>();
        final Map<String, Ref> methods = new HashMap<String, Ref>();

        Info(ClassReader reader) {
            super(Opcodes.ASM9);
            reader.accept(this, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            this.access = access;
            this.name = name;
            this.superName = superName;
            this.interfaces = interfaces;
        }

        @Override
        public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
            fields.put(name, new Ref(this.name, desc, access));
            return null;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            methods.put(name + desc, new Ref(this.name, desc, access));
            return null;
        }

        boolean isInterface() {
            return (access & Opcodes.ACC_INTERFACE) != 0;
        }
    }

    /**
     * A field or method found in a class: where it is declared, its descriptor and access.
     */
    static final class Ref {
        final String owner;
        final String desc;
        final int access;

        Ref(String owner, String desc, int access) {
            this.owner = owner;
            this.desc = desc;
            this.access = access;
        }
    }

    private final ClassLoader loader;
    private final Map<String, byte[]> api;
    private final Map<String, Info> cache = new HashMap<String, Info>();

    /**
     * @param api the boot API's class files that the weaver holds, read from there rather than as resources
     */
    ClassHierarchy(ClassLoader loader, String name, byte[] bytes, Map<String, byte[]> api) {
        this.loader = loader;
        this.api = api;
        cache.put(name, new Info(new ClassReader(bytes)));
    }

    /**
     * @return the class read through the loader's resources (the boot loader's for a null loader), null when absent
     */
    Info get(String name) {
        if (name == null) {
            return null;
        }
        if (!cache.containsKey(name)) {
            Info info = null;
            InputStream in = null;
            try {
                if (api.containsKey(name)) {
                    info = new Info(new ClassReader(api.get(name)));
                } else {
                        in = loader != null ? loader.getResourceAsStream(name + ".class") : ClassLoader.getSystemResourceAsStream(name + ".class");
                    if (in != null) {
                        info = new Info(new ClassReader(in));
                    }
                }
            } catch (Throwable t) {
                MixinUtils.debug("Mixin weaver cannot read " + name + ": " + t);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Throwable ignored) {
                }
            }
            cache.put(name, info);
        }
        return cache.get(name);
    }

    /**
     * @return whether the class implements one of the interfaces, directly, through a super-interface or through a
     * superclass
     */
    boolean implementsAny(String name, Iterable<String> interfaces) {
        Set<String> all = new HashSet<String>();
        for (String c = name; c != null; c = superOf(c)) {
            collectInterfaces(c, all);
        }
        for (String i : interfaces) {
            if (all.contains(i)) {
                return true;
            }
        }
        return false;
    }

    private void collectInterfaces(String name, Set<String> into) {
        Info info = get(name);
        if (info != null && info.interfaces != null) {
            for (String i : info.interfaces) {
                if (into.add(i)) {
                    collectInterfaces(i, into);
                }
            }
        }
    }

    private String superOf(String name) {
        Info info = get(name);
        return info == null ? null : info.superName;
    }

    /**
     * @return the field as the JVM resolves it from owner: the class, then its superclasses
     */
    Ref findField(String owner, String name) {
        for (String c = owner; c != null; c = superOf(c)) {
            Info info = get(c);
            if (info != null && info.fields.containsKey(name)) {
                return info.fields.get(name);
            }
        }
        return null;
    }

    /**
     * @return the method as the JVM resolves it from owner: the class and its superclasses, then every
     * super-interface, then Object
     */
    Ref findMethod(String owner, String name, String desc) {
        Set<String> interfaces = new HashSet<String>();
        for (String c = owner; c != null; c = superOf(c)) {
            Info info = get(c);
            if (info != null && info.methods.containsKey(name + desc)) {
                return info.methods.get(name + desc);
            }
            collectInterfaces(c, interfaces);
        }
        for (String i : interfaces) {
            Info info = get(i);
            if (info != null && info.methods.containsKey(name + desc)) {
                return info.methods.get(name + desc);
            }
        }
        Info object = get(OBJECT);
        return object == null ? null : object.methods.get(name + desc);
    }

    /**
     * @return whether code in class from may use the member: public, its own private, package access within a package,
     * protected also from subclasses
     */
    boolean accessible(Ref ref, String from) {
        if ((ref.access & Opcodes.ACC_PUBLIC) != 0) {
            return true;
        }
        if ((ref.access & Opcodes.ACC_PRIVATE) != 0) {
            return ref.owner.equals(from);
        }
        if (packageOf(ref.owner).equals(packageOf(from))) {
            return true;
        }
        if ((ref.access & Opcodes.ACC_PROTECTED) != 0) {
            for (String c = from; c != null; c = superOf(c)) {
                if (c.equals(ref.owner)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String packageOf(String name) {
        int i = name.lastIndexOf('/');
        return i < 0 ? "" : name.substring(0, i);
    }

    /**
     * Common superclass for frame computation, found without loading either class; Object when one is an
     * interface or cannot be read.
     */
    String commonSuperClass(String a, String b) {
        if (a.equals(b)) {
            return a;
        }
        Info ia = get(a);
        Info ib = get(b);
        if (ia == null || ib == null || ia.isInterface() || ib.isInterface()) {
            return OBJECT;
        }
        Set<String> supers = new HashSet<String>();
        for (String c = a; c != null; c = superOf(c)) {
            supers.add(c);
        }
        for (String c = b; c != null; c = superOf(c)) {
            if (supers.contains(c)) {
                return c;
            }
        }
        return OBJECT;
    }

    /**
     * Writer that copies the methods it is not given anew from the reader and computes frames of the new ones through
     * this hierarchy.
     */
    ClassWriter writer(ClassReader reader) {
        return new ClassWriter(reader, ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String type1, String type2) {
                return commonSuperClass(type1, type2);
            }
        };
    }
}

package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.MethodRemapper;
import com.valbevan.fusionreactor.ext.asm.commons.SimpleRemapper;
import com.valbevan.fusionreactor.ext.asm.tree.AnnotationNode;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.ext.asm.tree.FieldNode;
import com.valbevan.fusionreactor.ext.asm.tree.MethodNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One {@code @ClassMatcher} template of the boot API, kept as its class file bytes and read with ASM, never loaded.
 */
final class MixinTemplate implements Comparable<MixinTemplate> {
    private static final String ANNOTATIONS = "Ljava/mixins/fusionreactor/annotations/";

    final String name;
    private final byte[] bytes;
    final List<String> values = new ArrayList<String>();
    final List<String> implementz = new ArrayList<String>();
    private final List<String> restraints = new ArrayList<String>();
    /**
     * The interface added to the target: interfaceType, else the template itself when it is an interface.
     */
    String interfaceName;
    private String systemKey;
    private int priority;
    private boolean prioritized;

    /**
     * A member that the template offers to its target.
     */
    static final class Member {
        static final int FIELD = 0, COPY = 1, REPLACE = 2, GETTER = 3, DYNAMIC_GETTER = 4, BRIDGE = 5;

        final MixinTemplate template;
        final int kind;
        final String name;
        final String desc;
        final int access;
        FieldNode field;
        /**
         * The remapped copy of a {@code @MixinMethod} or {@code @MethodReplacer}.
         */
        MethodNode method;
        /**
         * Library type names the method's mappings introduce.
         */
        Set<String> mapped = Collections.emptySet();
        /**
         * Target field of a getter or target method of a bridge, and the field descriptor a {@code @FieldGetter} reads.
         */
        String ref;
        String refDesc;

        Member(MixinTemplate template, int kind, String name, String desc, int access) {
            this.template = template;
            this.kind = kind;
            this.name = name;
            this.desc = desc;
            this.access = access;
        }

        /**
         * @return the field name, or the method name and descriptor, under which two templates offer the same member
         */
        String key() {
            return kind == FIELD ? name : name + desc;
        }
    }

    private MixinTemplate(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    /**
     * @return the template in the class file, or null when the class carries no {@code @ClassMatcher}
     */
    static MixinTemplate read(byte[] bytes) {
        ClassNode cn = new ClassNode();
        new ClassReader(bytes).accept(cn, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        AnnotationNode matcher = annotation(cn.visibleAnnotations, "ClassMatcher");
        if (matcher == null) {
            return null;
        }
        MixinTemplate t = new MixinTemplate(cn.name, bytes);
        addAll(t.values, value(matcher, "value"));
        addAll(t.implementz, value(matcher, "implementz"));
        addAll(t.restraints, value(matcher, "packageRestraint"));
        Type type = (Type) value(matcher, "interfaceType");
        if (type != null && type.getSort() == Type.OBJECT) {
            t.interfaceName = type.getInternalName();
        } else if ((cn.access & Opcodes.ACC_INTERFACE) != 0) {
            t.interfaceName = cn.name;
        }
        t.systemKey = (String) value(matcher, "systemKey");
        AnnotationNode priority = annotation(cn.visibleAnnotations, "MixinPriority");
        if (priority != null) {
            t.prioritized = true;
            Integer p = (Integer) value(priority, "priority");
            t.priority = p == null ? 0 : p;
        }
        return t;
    }

    /**
     * @return false when the system property named by systemKey is set to false
     */
    boolean enabled() {
        return systemKey == null || systemKey.length() == 0 || !"false".equals(System.getProperty(systemKey));
    }

    /**
     * @return whether an implementz match may take the class: no packageRestraint, or a prefix of it
     */
    boolean withinRestraints(String className) {
        if (restraints.isEmpty()) {
            return true;
        }
        for (String prefix : restraints) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether the template names several classes, or classes by the interface they implement
     */
    boolean servesSeveral() {
        return !implementz.isEmpty() || values.size() > 1;
    }

    /**
     * Higher {@code @MixinPriority} first; among equals, a template that carries the annotation before one that does
     * not.
     */
    @Override
    public int compareTo(MixinTemplate o) {
        if (priority != o.priority) {
            return priority > o.priority ? -1 : 1;
        }
        if (prioritized != o.prioritized) {
            return prioritized ? -1 : 1;
        }
        return name.compareTo(o.name);
    }

    /**
     * @return the members this template offers to target, with the template's own type renamed to target and each
     * method's mappings applied
     */
    List<Member> members(String target) {
        ClassNode cn = new ClassNode();
        new ClassReader(bytes).accept(cn, ClassReader.SKIP_FRAMES);
        SimpleRemapper own = new SimpleRemapper(name, target);
        List<Member> members = new ArrayList<Member>();
        for (FieldNode f : cn.fields) {
            if (annotation(f.visibleAnnotations, "FieldMixin") != null) {
                Member m = new Member(this, Member.FIELD, f.name, own.mapDesc(f.desc), f.access);
                m.field = new FieldNode(Opcodes.ASM9, f.access, f.name, m.desc, own.mapSignature(f.signature, true), null);
                members.add(m);
            }
        }
        for (MethodNode mn : cn.methods) {
            AnnotationNode a;
            if ((a = annotation(mn.visibleAnnotations, "MixinMethod")) != null) {
                members.add(copy(Member.COPY, mn, a, target));
            } else if ((a = annotation(mn.visibleAnnotations, "MethodReplacer")) != null) {
                members.add(copy(Member.REPLACE, mn, a, target));
            } else if ((a = annotation(mn.visibleAnnotations, "FieldGetter")) != null) {
                Member m = new Member(this, Member.GETTER, mn.name, own.mapMethodDesc(mn.desc), mn.access);
                m.ref = (String) value(a, "value");
                String type = (String) value(a, "fieldType");
                if (type == null || type.length() == 0) {
                    m.refDesc = Type.getReturnType(m.desc).getDescriptor();
                } else {
                    m.refDesc = type.length() == 1 || type.startsWith("[") || type.endsWith(";") ? type : "L" + type + ";";
                }
                members.add(m);
            } else if ((a = annotation(mn.visibleAnnotations, "DynamicFieldGetter")) != null) {
                Member m = new Member(this, Member.DYNAMIC_GETTER, mn.name, own.mapMethodDesc(mn.desc), mn.access);
                m.ref = (String) value(a, "value");
                members.add(m);
            } else if ((a = annotation(mn.visibleAnnotations, "BridgedMethod")) != null) {
                Member m = new Member(this, Member.BRIDGE, mn.name, own.mapMethodDesc(mn.desc), mn.access);
                m.ref = (String) value(a, "value");
                members.add(m);
            }
        }
        return members;
    }

    /**
     * Copies the method with the template renamed to target and oldName renamed to newName of each mapping, in its
     * descriptor, signature, exceptions and code.
     */
    private Member copy(int kind, MethodNode mn, AnnotationNode a, String target) {
        Map<String, String> names = new HashMap<String, String>();
        Set<String> mapped = new HashSet<String>();
        Object mappings = value(a, "mappings");
        if (mappings != null) {
            for (Object o : (List<?>) mappings) {
                AnnotationNode mapping = (AnnotationNode) o;
                names.put((String) value(mapping, "oldName"), (String) value(mapping, "newName"));
                mapped.add((String) value(mapping, "newName"));
            }
        }
        names.put(name, target);
        SimpleRemapper remapper = new SimpleRemapper(names);
        String[] exceptions = mn.exceptions == null ? null : remapper.mapTypes(mn.exceptions.toArray(new String[0]));
        MethodNode copy = new MethodNode(Opcodes.ASM9, mn.access, mn.name, remapper.mapMethodDesc(mn.desc),
                remapper.mapSignature(mn.signature, false), exceptions);
        mn.accept(new MethodRemapper(copy, remapper));
        copy.visibleAnnotations = null;
        copy.invisibleAnnotations = null;
        copy.visibleParameterAnnotations = null;
        copy.invisibleParameterAnnotations = null;
        Member m = new Member(this, kind, copy.name, copy.desc, mn.access);
        m.method = copy;
        m.mapped = mapped;
        return m;
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String simpleName) {
        if (annotations != null) {
            for (AnnotationNode a : annotations) {
                if (a.desc.equals(ANNOTATIONS + simpleName + ";")) {
                    return a;
                }
            }
        }
        return null;
    }

    private static Object value(AnnotationNode a, String key) {
        if (a.values != null) {
            for (int i = 0; i + 1 < a.values.size(); i += 2) {
                if (key.equals(a.values.get(i))) {
                    return a.values.get(i + 1);
                }
            }
        }
        return null;
    }

    private static void addAll(List<String> into, Object values) {
        if (values != null) {
            for (Object o : (List<?>) values) {
                into.add((String) o);
            }
        }
    }
}

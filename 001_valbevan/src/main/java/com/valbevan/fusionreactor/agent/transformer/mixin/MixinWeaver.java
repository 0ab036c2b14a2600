package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.agent.transformer.mixin.ClassHierarchy.Info;
import com.valbevan.fusionreactor.agent.transformer.mixin.ClassHierarchy.Ref;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinTemplate.Member;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.tree.AbstractInsnNode;
import com.valbevan.fusionreactor.ext.asm.tree.FieldInsnNode;
import com.valbevan.fusionreactor.ext.asm.tree.FieldNode;
import com.valbevan.fusionreactor.ext.asm.tree.LdcInsnNode;
import com.valbevan.fusionreactor.ext.asm.tree.MethodInsnNode;
import com.valbevan.fusionreactor.ext.asm.tree.MethodNode;
import com.valbevan.fusionreactor.ext.asm.tree.MultiANewArrayInsnNode;
import com.valbevan.fusionreactor.ext.asm.tree.TryCatchBlockNode;
import com.valbevan.fusionreactor.ext.asm.tree.TypeInsnNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * Weaves the {@code @ClassMatcher} templates of the boot API into the library classes they name, as the classes are
 * defined. Built once at agent start; {@link #transform} is called from the agent's class file transformer for each
 * class being defined (not redefined: weaving adds members).
 */
public class MixinWeaver {
    private static final String CLASS_MATCHER = "java/mixins/fusionreactor/annotations/ClassMatcher.class";
    private static final String TEMPLATES = "java/mixins/fusionreactor/api/";
    private static final String RENAMED = "$fr$";
    /**
     * A placeholder nested type of a template left without a mapping.
     */
    private static final Pattern PROXY = Pattern.compile("java/mixins/[^;]*\\$Proxy\\$");

    private final Map<String, List<MixinTemplate>> byName = new HashMap<String, List<MixinTemplate>>();
    private final List<MixinTemplate> byInterface = new ArrayList<MixinTemplate>();
    /**
     * Template classes, which woven code must not name unmapped; an interface template is the interface it adds.
     */
    private final Set<String> classTemplates = new HashSet<String>();
    private int count;

    /**
     * Class files of the templates' package, by name: the boot loader serves no resources of a jar that
     * Instrumentation appended, so the classes around a target that come from here are read from here.
     */
    private final Map<String, byte[]> api = new HashMap<String, byte[]>();

    /**
     * Reads the templates from the jar or folder on the boot class path (-Xbootclasspath/a or the agent manifest's
     * Boot-Class-Path) that holds the mixin annotations.
     */
    public MixinWeaver() {
        this(locate());
    }

    /**
     * @param location the boot API jar, or the folder of its classes, that holds the templates
     */
    public MixinWeaver(File location) {
        try {
            if (location != null) {
                read(location);
            }
            for (byte[] bytes : api.values()) {
                MixinTemplate t = MixinTemplate.read(bytes);
                if (t != null) {
                    count++;
                    if (!t.name.equals(t.interfaceName)) {
                        classTemplates.add(t.name);
                    }
                    for (String value : t.values) {
                        List<MixinTemplate> list = byName.get(value);
                        if (list == null) {
                            byName.put(value, list = new ArrayList<MixinTemplate>());
                        }
                        list.add(t);
                    }
                    if (!t.implementz.isEmpty()) {
                        byInterface.add(t);
                    }
                }
            }
        } catch (Throwable t) {
            MixinUtils.debug("Mixin templates cannot be read from " + location + ": " + t);
        }
        if (count == 0) {
            MixinUtils.MIXIN_ENABLED = false;
        }
        MixinUtils.debug("Mixin weaver has " + count + " templates");
    }

    /**
     * @param loader          the loader defining the class, whose resources resolve the classes around it
     * @param internalName    the class name, for example {@code okhttp3/Request}
     * @param classfileBuffer the class file
     * @return the woven class file, or null when no template applies or weaving fails
     */
    public byte[] transform(ClassLoader loader, String internalName, byte[] classfileBuffer) {
        if (!MixinUtils.MIXIN_ENABLED || internalName == null || classfileBuffer == null) {
            return null;
        }
        try {
            ClassHierarchy hierarchy = null;
            List<MixinTemplate> matched = new ArrayList<MixinTemplate>();
            if (byName.containsKey(internalName)) {
                matched.addAll(byName.get(internalName));
            }
            for (MixinTemplate t : byInterface) {
                if (!matched.contains(t) && t.withinRestraints(internalName)) {
                    if (hierarchy == null) {
                        hierarchy = new ClassHierarchy(loader, internalName, classfileBuffer, api);
                    }
                    if (hierarchy.implementsAny(internalName, t.implementz)) {
                        matched.add(t);
                    }
                }
            }
            if (matched.isEmpty()) {
                return null;
            }
            if (hierarchy == null) {
                hierarchy = new ClassHierarchy(loader, internalName, classfileBuffer, api);
            }
            if (hierarchy.get(internalName).isInterface()) {
                return null;
            }
            List<MixinTemplate> enabled = new ArrayList<MixinTemplate>();
            for (MixinTemplate t : matched) {
                if (t.enabled()) {
                    enabled.add(t);
                } else {
                    MixinUtils.debug("Mixin " + t.name + " is switched off");
                }
            }
            Collections.sort(enabled);
            return enabled.isEmpty() ? null : weave(internalName, classfileBuffer, hierarchy, enabled);
        } catch (Throwable t) {
            MixinUtils.debug("Mixin weaving of " + internalName + " failed: " + t);
            return null;
        }
    }

    /**
     * Chooses, for each member that the templates offer, the first template in priority order that the target gives
     * all it needs; a template left with a member that no template can give, or with an interface method that nothing
     * implements, is skipped, and the choice is made again without it. A template that serves several classes branches
     * at run time on the class: where no template fits, its code is woven as written, and what the class lacks of it
     * (its own fields and methods, methods of the added interface) fails only if reached.
     */
    private byte[] weave(String target, byte[] bytes, ClassHierarchy h, List<MixinTemplate> templates) {
        Map<MixinTemplate, List<Member>> active = new LinkedHashMap<MixinTemplate, List<Member>>();
        for (MixinTemplate t : templates) {
            active.put(t, t.members(target));
        }
        while (true) {
            Set<String> provided = new HashSet<String>();
            for (List<Member> members : active.values()) {
                for (Member m : members) {
                    provided.add(m.key());
                    if (m.kind == Member.REPLACE) {
                        provided.add(RENAMED + m.key());
                    }
                }
            }
            Map<String, Member> chosen = new LinkedHashMap<String, Member>();
            Map<String, String> reasons = new HashMap<String, String>();
            for (List<Member> members : active.values()) {
                for (Member m : members) {
                    if (!chosen.containsKey(m.key())) {
                        String reason = check(m, target, h, provided, false);
                        if (reason == null) {
                            chosen.put(m.key(), m);
                        } else {
                            reasons.put(m.key(), reason);
                        }
                    }
                }
            }
            for (List<Member> members : active.values()) {
                for (Member m : members) {
                    if (!chosen.containsKey(m.key()) && m.template.servesSeveral() && check(m, target, h, provided, true) == null) {
                        chosen.put(m.key(), m);
                    }
                }
            }
            Map<MixinTemplate, String> failed = new LinkedHashMap<MixinTemplate, String>();
            for (Map.Entry<MixinTemplate, List<Member>> e : active.entrySet()) {
                for (Member m : e.getValue()) {
                    if (!chosen.containsKey(m.key()) && !failed.containsKey(e.getKey())) {
                        failed.put(e.getKey(), m.name + ": " + reasons.get(m.key()));
                    }
                }
                String iface = e.getKey().interfaceName;
                String missing = iface == null || e.getKey().servesSeveral() ? null : missing(iface, target, h, chosen);
                if (missing != null && !failed.containsKey(e.getKey())) {
                    failed.put(e.getKey(), "nothing implements " + missing + " of " + iface);
                }
            }
            if (failed.isEmpty()) {
                return apply(target, bytes, h, active.keySet(), chosen);
            }
            for (Map.Entry<MixinTemplate, String> e : failed.entrySet()) {
                MixinUtils.debug("Mixin " + e.getKey().name + " skipped on " + target + ", " + e.getValue());
                active.remove(e.getKey());
            }
            if (active.isEmpty()) {
                return null;
            }
        }
    }

    /**
     * @return null when the target gives the member all it needs, else what it lacks
     */
    private String check(Member m, String target, ClassHierarchy h, Set<String> provided, boolean asWritten) {
        switch (m.kind) {
        case Member.GETTER:
        case Member.DYNAMIC_GETTER: {
            Ref f = h.findField(target, m.ref);
            if (f == null || !h.accessible(f, target)) {
                return "no field " + m.ref;
            }
            String type = m.kind == Member.GETTER ? m.refDesc : f.desc;
            Type returned = Type.getReturnType(m.desc);
            boolean primitive = returned.getSort() < Type.ARRAY || type.length() == 1;
            if (!f.desc.equals(type) || (primitive && !returned.getDescriptor().equals(type))) {
                return "field " + m.ref + " is " + f.desc;
            }
            if ((m.access & Opcodes.ACC_STATIC) != 0 && (f.access & Opcodes.ACC_STATIC) == 0) {
                return "field " + m.ref + " is not static";
            }
            return null;
        }
        case Member.BRIDGE: {
            Ref r = h.findMethod(target, m.ref, m.desc);
            return r == null || !h.accessible(r, target) ? "no method " + m.ref + m.desc : null;
        }
        case Member.REPLACE: {
            Ref r = h.get(target).methods.get(m.key());
            if (r == null || (r.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0 || ((r.access ^ m.access) & Opcodes.ACC_STATIC) != 0) {
                return "no method " + m.key() + " to replace";
            }
            return checkCode(m, target, h, provided, asWritten);
        }
        case Member.COPY:
            return checkCode(m, target, h, provided, asWritten);
        default:
            return null;
        }
    }

    /**
     * The code of a copied method needs each target field and method it uses (unless woven as written), and each
     * library member it reaches through a mapped type; no placeholder or template type may be left unmapped.
     */
    private String checkCode(Member m, String target, ClassHierarchy h, Set<String> provided, boolean asWritten) {
        MethodNode mn = m.method;
        if (PROXY.matcher(mn.desc).find()) {
            return "unmapped type in " + mn.desc;
        }
        for (TryCatchBlockNode tcb : mn.tryCatchBlocks) {
            if (tcb.type != null && unmapped(tcb.type)) {
                return "unmapped type " + tcb.type;
            }
        }
        for (AbstractInsnNode insn : mn.instructions) {
            if (insn instanceof FieldInsnNode) {
                FieldInsnNode f = (FieldInsnNode) insn;
                if (unmapped(f.owner) || PROXY.matcher(f.desc).find()) {
                    return "unmapped type in " + f.owner + "." + f.name + " " + f.desc;
                }
                if (f.owner.equals(target) ? !provided.contains(f.name) && !asWritten : m.mapped.contains(f.owner)) {
                    Ref r = h.findField(f.owner, f.name);
                    if (r == null || !r.desc.equals(f.desc) || !h.accessible(r, target)) {
                        return "no field " + f.owner + "." + f.name + " " + f.desc;
                    }
                }
            } else if (insn instanceof MethodInsnNode) {
                MethodInsnNode mi = (MethodInsnNode) insn;
                if (unmapped(mi.owner) || PROXY.matcher(mi.desc).find()) {
                    return "unmapped type in " + mi.owner + "." + mi.name + mi.desc;
                }
                if (mi.owner.equals(target) ? !provided.contains(mi.name + mi.desc) && !asWritten : m.mapped.contains(mi.owner)) {
                    Ref r = h.findMethod(mi.owner, mi.name, mi.desc);
                    if (r == null || !h.accessible(r, target)) {
                        return "no method " + mi.owner + "." + mi.name + mi.desc;
                    }
                }
            } else if (insn instanceof TypeInsnNode) {
                String type = ((TypeInsnNode) insn).desc;
                if (unmapped(type)) {
                    return "unmapped type " + type;
                }
                if (m.mapped.contains(type) && h.get(type) == null) {
                    return "no class " + type;
                }
            } else if (insn instanceof LdcInsnNode && ((LdcInsnNode) insn).cst instanceof Type) {
                if (unmapped(((Type) ((LdcInsnNode) insn).cst).getDescriptor())) {
                    return "unmapped type " + ((LdcInsnNode) insn).cst;
                }
            } else if (insn instanceof MultiANewArrayInsnNode && unmapped(((MultiANewArrayInsnNode) insn).desc)) {
                return "unmapped type " + ((MultiANewArrayInsnNode) insn).desc;
            }
        }
        return null;
    }

    private boolean unmapped(String type) {
        return PROXY.matcher(type).find() || classTemplates.contains(type);
    }

    /**
     * @return the first abstract method of the interface or its super-interfaces that neither the target nor a chosen
     * member implements, null when none
     */
    private String missing(String iface, String target, ClassHierarchy h, Map<String, Member> chosen) {
        Info info = h.get(iface);
        if (info == null) {
            return iface;
        }
        for (Map.Entry<String, Ref> e : info.methods.entrySet()) {
            int access = e.getValue().access;
            if ((access & Opcodes.ACC_ABSTRACT) != 0 && (access & Opcodes.ACC_STATIC) == 0 && !chosen.containsKey(e.getKey())) {
                String name = e.getKey().substring(0, e.getKey().indexOf('('));
                if (h.findMethod(target, name, e.getValue().desc) == null) {
                    return e.getKey();
                }
            }
        }
        for (String s : info.interfaces) {
            String missing = missing(s, target, h, chosen);
            if (missing != null) {
                return missing;
            }
        }
        return null;
    }

    /**
     * Writes the target with the interfaces, fields and methods of the chosen members: a replaced method is kept as
     * {@code $fr$<name>} with its descriptor and access, methods that implement an added interface are public, and
     * members the target already declares (a class woven before) are left as they are.
     */
    private byte[] apply(String target, byte[] bytes, final ClassHierarchy h, Set<MixinTemplate> templates, Map<String, Member> chosen) {
        final Info info = h.get(target);
        final Set<String> interfaces = new LinkedHashSet<String>(Arrays.asList(info.interfaces));
        final Set<String> publics = new HashSet<String>();
        for (MixinTemplate t : templates) {
            if (t.interfaceName != null) {
                interfaces.add(t.interfaceName);
                interfaceMethods(t.interfaceName, h, publics);
            }
        }
        final Map<String, String> renamed = new HashMap<String, String>();
        for (Member m : chosen.values()) {
            if (m.kind == Member.REPLACE && !info.methods.containsKey(RENAMED + m.key())) {
                renamed.put(m.key(), RENAMED + m.name);
            }
        }
        final List<Object> added = new ArrayList<Object>();
        for (Member m : chosen.values()) {
            if (m.kind == Member.FIELD) {
                if (!info.fields.containsKey(m.name)) {
                    added.add(m.field);
                }
                continue;
            }
            Ref original = info.methods.get(m.key());
            if (m.kind == Member.REPLACE ? !renamed.containsKey(m.key()) : original != null) {
                continue;
            }
            int access = access(m.kind == Member.REPLACE ? original.access : m.access, m.key(), publics);
            MethodNode mn;
            if (m.kind == Member.COPY || m.kind == Member.REPLACE) {
                mn = m.method;
                mn.access = access;
                bindCalls(m, target, h, chosen, renamed, publics);
            } else if (m.kind == Member.BRIDGE) {
                mn = bridge(m, target, h.findMethod(target, m.ref, m.desc), access);
            } else {
                mn = getter(m, target, h.findField(target, m.ref), access);
            }
            added.add(mn);
        }
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = h.writer(reader);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] ifaces) {
                for (String i : interfaces) {
                    if (signature != null && !Arrays.asList(ifaces).contains(i)) {
                        signature += "L" + i + ";";
                    }
                }
                super.visit(version, access, name, signature, superName, interfaces.toArray(new String[0]));
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                String key = name + desc;
                if (renamed.containsKey(key)) {
                    name = renamed.get(key);
                } else if (publics.contains(key)) {
                    access = (access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC;
                }
                return super.visitMethod(access, name, desc, signature, exceptions);
            }

            @Override
            public void visitEnd() {
                for (Object o : added) {
                    if (o instanceof MethodNode) {
                        ((MethodNode) o).accept(cv);
                    } else {
                        ((FieldNode) o).accept(cv);
                    }
                }
                super.visitEnd();
            }
        }, 0);
        for (MixinTemplate t : templates) {
            MixinUtils.debug("Mixin " + t.name + " woven into " + target);
        }
        return writer.toByteArray();
    }

    private static void interfaceMethods(String iface, ClassHierarchy h, Set<String> into) {
        Info info = h.get(iface);
        if (info != null) {
            for (Map.Entry<String, Ref> e : info.methods.entrySet()) {
                if ((e.getValue().access & Opcodes.ACC_STATIC) == 0) {
                    into.add(e.getKey());
                }
            }
            for (String s : info.interfaces) {
                interfaceMethods(s, h, into);
            }
        }
    }

    private static int access(int access, String key, Set<String> publics) {
        access &= ~(Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE);
        if (publics.contains(key)) {
            access = (access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC;
        }
        return access;
    }

    /**
     * Calls to a replaced original go to this class's own {@code $fr$} copy, never to a subclass's; calls that the
     * template made to its private stubs become virtual when they bind to a method that is not private; calls through
     * a mapped type use the invoke instruction of what that type is, class or interface.
     */
    private static void bindCalls(Member m, String target, ClassHierarchy h, Map<String, Member> chosen,
            Map<String, String> renamed, Set<String> publics) {
        Set<String> originals = new HashSet<String>();
        for (Map.Entry<String, String> e : renamed.entrySet()) {
            originals.add(RENAMED + e.getKey());
        }
        for (AbstractInsnNode insn : m.method.instructions) {
            if (!(insn instanceof MethodInsnNode)) {
                continue;
            }
            MethodInsnNode mi = (MethodInsnNode) insn;
            String key = mi.name + mi.desc;
            if (!mi.owner.equals(target)) {
                Info owner = m.mapped.contains(mi.owner) ? h.get(mi.owner) : null;
                int opcode = mi.getOpcode();
                if (owner != null && owner.isInterface() != mi.itf && (opcode == Opcodes.INVOKEVIRTUAL || opcode == Opcodes.INVOKEINTERFACE)) {
                    mi.itf = owner.isInterface();
                    mi.setOpcode(mi.itf ? Opcodes.INVOKEINTERFACE : Opcodes.INVOKEVIRTUAL);
                    MixinUtils.debug("Mixin " + m.template.name + " calls " + mi.owner + "." + key + " as " + (mi.itf ? "an interface" : "a class"));
                }
            } else if (originals.contains(key) && mi.getOpcode() == Opcodes.INVOKEVIRTUAL) {
                mi.setOpcode(Opcodes.INVOKESPECIAL);
            } else if (mi.getOpcode() == Opcodes.INVOKESPECIAL && !mi.name.equals("<init>") && !originals.contains(key)) {
                Member bound = chosen.get(key);
                Ref r = bound != null ? null : h.findMethod(target, mi.name, mi.desc);
                int access = bound != null ? access(bound.access, key, publics) : r != null && r.owner.equals(target) ? r.access : 0;
                if ((access & Opcodes.ACC_PRIVATE) == 0) {
                    mi.setOpcode(Opcodes.INVOKEVIRTUAL);
                }
            }
        }
    }

    /**
     * A getter of the target field: {@code @FieldGetter} reads the descriptor it names, {@code @DynamicFieldGetter}
     * the field's own; the value is cast to the getter's return type when that differs.
     */
    private static MethodNode getter(Member m, String target, Ref field, int access) {
        MethodNode mn = new MethodNode(Opcodes.ASM9, access, m.name, m.desc, null, null);
        Type returned = Type.getReturnType(m.desc);
        boolean isStatic = (field.access & Opcodes.ACC_STATIC) != 0;
        if (!isStatic) {
            mn.visitVarInsn(Opcodes.ALOAD, 0);
        }
        mn.visitFieldInsn(isStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD, target, m.ref, field.desc);
        if (returned.getSort() >= Type.ARRAY && !returned.getDescriptor().equals(field.desc)
                && !returned.getDescriptor().equals("Ljava/lang/Object;")) {
            mn.visitTypeInsn(Opcodes.CHECKCAST, returned.getInternalName());
        }
        mn.visitInsn(returned.getOpcode(Opcodes.IRETURN));
        mn.visitMaxs(0, 0);
        return mn;
    }

    /**
     * A {@code $fr$} delegate that passes its arguments to the target method it names.
     */
    private static MethodNode bridge(Member m, String target, Ref method, int access) {
        MethodNode mn = new MethodNode(Opcodes.ASM9, access, m.name, m.desc, null, null);
        boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        int slot = 0;
        if ((access & Opcodes.ACC_STATIC) == 0) {
            if (!isStatic) {
                mn.visitVarInsn(Opcodes.ALOAD, 0);
            }
            slot = 1;
        }
        for (Type arg : Type.getArgumentTypes(m.desc)) {
            mn.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
            slot += arg.getSize();
        }
        int opcode = isStatic ? Opcodes.INVOKESTATIC
                : (method.access & Opcodes.ACC_PRIVATE) != 0 ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL;
        mn.visitMethodInsn(opcode, target, m.ref, m.desc, false);
        mn.visitInsn(Type.getReturnType(m.desc).getOpcode(Opcodes.IRETURN));
        mn.visitMaxs(0, 0);
        return mn;
    }

    /**
     * @return the jar or class folder on the boot class path that holds ClassMatcher, null when none
     */
    private static File locate() {
        try {
            URL url = ClassLoader.getSystemResource(CLASS_MATCHER);
            if (url == null) {
                return null;
            }
            String location = url.toString();
            if (location.startsWith("jar:")) {
                return new File(new URI(location.substring(4, location.indexOf("!/"))));
            }
            File root = new File(url.toURI());
            for (int i = CLASS_MATCHER.split("/").length; i > 0; i--) {
                root = root.getParentFile();
            }
            return root;
        } catch (Exception e) {
            MixinUtils.debug("Mixin templates cannot be found: " + e);
            return null;
        }
    }

    /**
     * Reads the class files under the templates' package of the jar or folder.
     */
    private void read(File location) throws Exception {
        if (location.isDirectory()) {
            readFolder(new File(location, TEMPLATES));
            return;
        }
        JarFile jar = new JarFile(location);
        try {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                if (entry.getName().startsWith(TEMPLATES) && entry.getName().endsWith(".class")) {
                    add(readAll(jar.getInputStream(entry)));
                }
            }
        } finally {
            jar.close();
        }
    }

    private void readFolder(File folder) throws Exception {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    readFolder(f);
                } else if (f.getName().endsWith(".class")) {
                    add(readAll(new FileInputStream(f)));
                }
            }
        }
    }

    private void add(byte[] bytes) {
        api.put(new ClassReader(bytes).getClassName(), bytes);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}

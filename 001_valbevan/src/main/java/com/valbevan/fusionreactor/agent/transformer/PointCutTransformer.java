/*
 * Plugs into java.lang.instrument as a ClassFileTransformer. The constructor fixes the active
 * pointcuts once. For each loaded class, transform first asks classMatches against the raw
 * ClassReader, so a class no pointcut matches is never parsed into a tree. A matched class is read
 * into a ClassNode and replayed into a LoaderClassWriter that recomputes frames. Along the way,
 * each eligible method's visitor is wrapped once per matching pointcut. Returning null makes the
 * JVM keep the original bytes.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.advice.adapter.AgentAroundAdviceAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

/**
 * Weaves the active pointcuts into the classes they match. A class that no pointcut matches is left as it is; a
 * failure while weaving is logged and the class loads unchanged.
 */
public class PointCutTransformer implements ClassFileTransformer {
    /**
     * Fixed at construction, so a pointcut that becomes active later is never consulted.
     */
    private final IPointCut[] pointCuts;

    /**
     * @param pointCuts the pointcuts; only those active now are kept
     */
    public PointCutTransformer(List<? extends IPointCut> pointCuts) {
        List<IPointCut> active = new ArrayList<IPointCut>();
        for (IPointCut pointCut : pointCuts) {
            try {
                if (pointCut.isActive()) {
                    active.add(pointCut);
                }
            } catch (Throwable t) {
                // Only the pointcut whose isActive throws is dropped; the others are still kept.
                PointCutUtil.logException("Error asking " + pointCut.getPointCutName() + " if it is active.", t);
            }
        }
        this.pointCuts = active.toArray(new IPointCut[0]);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // A null name or buffer leaves the class untouched.
        if (className == null || classfileBuffer == null) {
            return null;
        }
        try {
            return weave(loader, className, classBeingRedefined, classfileBuffer);
        } catch (Throwable t) {
            PointCutUtil.logException("Error weaving " + className + ", left unchanged.", t);
            return null;
        }
    }

    /**
     * @return the woven class bytes, or null when no method was woven
     */
    public byte[] weave(final ClassLoader loader, final String className, final Class<?> classBeingRedefined, byte[] bytes) {
        final ClassReader cr = new ClassReader(bytes);
        final List<IPointCut> matched = new ArrayList<IPointCut>(1);
        for (IPointCut pointCut : pointCuts) {
            if (pointCut.classMatches(className, cr, classBeingRedefined, loader)) {
                matched.add(pointCut);
            }
        }
        if (matched.isEmpty()) {
            return null;
        }

        final ClassNode cn = new ClassNode();
        // EXPAND_FRAMES gives the adapters uncompressed frames, and the writer recomputes all
        // frames afterwards anyway.
        cr.accept(cn, ClassReader.EXPAND_FRAMES);
        // COMPUTE_FRAMES needs common superclasses, which LoaderClassWriter looks up through this
        // class's loader.
        ClassWriter cw = new LoaderClassWriter(ClassWriter.COMPUTE_FRAMES, loader);
        // A one-element array lets the anonymous visitor set the flag, because locals it captures
        // must be effectively final.
        final boolean[] woven = new boolean[1];
        cn.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                // Constructors, static initialisers, methods without a body and bridge methods are
                // never woven.
                if (name.startsWith("<") || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_BRIDGE)) != 0) {
                    return mv;
                }
                // Adapters chain: each one wraps the visitor built so far, so with two matches the
                // later pointcut's adapter receives the method's code first.
                for (IPointCut pointCut : matched) {
                    if (!pointCut.matches(loader, cr, classBeingRedefined, className, access, name, desc, signature, exceptions)) {
                        continue;
                    }
                    Object adapter = pointCut.getAdapter(cn, mv, className, access, name, desc);
                    // Anything that is not a MethodVisitor, null included, falls back to
                    // AgentAroundAdviceAdapter.
                    mv = adapter instanceof MethodVisitor ? (MethodVisitor) adapter
                            : new AgentAroundAdviceAdapter(cn, Opcodes.ASM9, mv, className, access, name, desc, pointCut);
                    woven[0] = true;
                    PointCutUtil.debugLog("Weaving " + pointCut.getPointCutName() + " into " + className + "." + name + desc);
                }
                return mv;
            }
        });
        // When no method matched, the rewritten bytes are discarded and null keeps the original
        // class.
        return woven[0] ? cw.toByteArray() : null;
    }
}

package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * A point in library code where the agent weaves an advice. The class transformer asks {@link #isActive()}, then
 * {@link #classMatches} for each loaded class, then {@link #matches} for each method of a matching class, and weaves
 * the adapter of {@link #getAdapter} (or the default around adapter when that gives null). At run time each call of
 * a woven method gets its own advice from {@link #getAdvice}.
 */
public interface IPointCut {

    /**
     * @return the name of the pointcut class, in dotted form
     */
    String getPointCutName();

    boolean isActive();

    /**
     * @param className           the internal name of the class being loaded
     * @param classReader         a reader over the class bytes
     * @param classBeingRedefined the class being redefined, or null on first load
     * @param loader              the defining loader, null for the boot loader
     */
    boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader);

    boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access,
                    String name, String desc, String signature, String[] exceptions);

    /**
     * @return a method visitor that weaves this pointcut into the method, or null for the default around adapter
     */
    Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc);

    /**
     * @param args the invocation array built by the woven code
     * @return the advice for this one call, or null for none
     */
    IAdvice getAdvice(Object[] args);
}

package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * Replaces the reference that a method returns: at each ARETURN the returned value and {@code this} (null in a
 * static method) are passed to a static method of the pointcut class, {@code (Ljava/.../X;Ljava/lang/Object;)Ljava/lang/Object;},
 * whose result, cast to the method's return type, is returned instead.
 */
public class ReturnValueReplacerAdapter extends AdviceAdapter {
    protected final ClassNode classNode;
    protected final IPointCut pointCut;
    protected final String className;
    protected final String replacementClassLocation;
    protected final String replacementMethodName;
    protected final String replacementMethodDescriptor;
    private final int access;
    private final Type returnType;

    public ReturnValueReplacerAdapter(ClassNode cn, int api, MethodVisitor mv, String className, int access, String name,
                                      String desc, IPointCut pointCut, String replacingMethodToInvoke,
                                      String replacingMethodToInvokeDescriptor) {
        super(api, mv, access, name, desc);
        this.classNode = cn;
        this.pointCut = pointCut;
        this.className = className;
        this.access = access;
        this.returnType = Type.getReturnType(desc);
        this.replacementClassLocation = pointCut.getPointCutName().replace('.', '/');
        this.replacementMethodName = replacingMethodToInvoke;
        this.replacementMethodDescriptor = replacingMethodToInvokeDescriptor;
    }

    @Override
    protected void onMethodExit(int opcode) {
        if (opcode != ARETURN) {
            return;
        }
        checkCast(Type.getArgumentTypes(replacementMethodDescriptor)[0]);
        if ((access & ACC_STATIC) != 0) {
            mv.visitInsn(ACONST_NULL);
        } else {
            loadThis();
        }
        mv.visitMethodInsn(INVOKESTATIC, replacementClassLocation, replacementMethodName, replacementMethodDescriptor, false);
        checkCast(returnType);
    }
}

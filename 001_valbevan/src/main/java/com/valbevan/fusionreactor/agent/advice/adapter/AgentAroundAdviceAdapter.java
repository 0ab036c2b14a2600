package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.commons.GeneratorAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.util.Collections;
import java.util.List;

/**
 * The default adapter of a pointcut: weaves an advice around the method.
 * <p>
 * On entry the woven code builds the invocation array (0 pointcut class name, 1 this or null, 2 method name,
 * 3 descriptor, 4 argument values, 5 properties, 6 owning Class, 7 access, 8 exit opcode, 9 returned value or thrown
 * Throwable; 8 and 9 are null on entry) and calls {@code invoke("start", null, array)} on the agent handler that
 * {@code Management} holds. The result, an {@code InvocationHandler} or null for no advice, is kept in local
 * {@link #adviceIndex}. On each return the handler gets {@code "finish"}, and a catch-all around the body gives it
 * {@code "error"} before the Throwable is rethrown. A failure of the entry call is swallowed.
 */
public class AgentAroundAdviceAdapter extends AdviceAdapter {
    protected static final String MANAGEMENT = "java/management/fusionreactor/Management";
    protected static final String INVOCATION_HANDLER = "java/lang/reflect/InvocationHandler";

    protected final ClassNode classNode;
    protected final IPointCut pointCut;
    protected final String className;
    protected final int access;
    protected final String name;
    protected final String desc;
    /**
     * Local holding the handler returned by the entry call (null: no advice).
     */
    protected int adviceIndex;
    /**
     * Local holding the returned or thrown reference at the exit being woven.
     */
    protected int returnValueIndex;
    /**
     * Start of the range covered by the catch-all handler, right after the entry code.
     */
    private final Label bodyStart = new Label();

    public AgentAroundAdviceAdapter(ClassNode cn, int api, MethodVisitor mv, String className, int access,
                                    String name, String desc, IPointCut pointCut) {
        super(api, mv, access, name, desc);
        this.classNode = cn;
        this.pointCut = pointCut;
        this.className = className;
        this.access = access;
        this.name = name;
        this.desc = desc;
    }

    /**
     * @return the strings passed to the advice in slot 5; none by default
     */
    @SuppressWarnings("rawtypes")
    protected List getProperties() {
        return Collections.emptyList();
    }

    @Override
    protected void onMethodEnter() {
        adviceIndex = newLocal(Type.getObjectType(INVOCATION_HANDLER));
        mv.visitInsn(ACONST_NULL);
        storeLocal(adviceIndex);

        Label tryStart = new Label();
        Label handler = new Label();
        Label call = new Label();
        Label end = new Label();
        mv.visitTryCatchBlock(tryStart, handler, handler, "java/lang/Throwable");
        mv.visitLabel(tryStart);
        mv.visitMethodInsn(INVOKESTATIC, MANAGEMENT, "getFusionReactorAgent", "()L" + INVOCATION_HANDLER + ";", false);
        dup();
        mv.visitJumpInsn(IFNONNULL, call);
        pop();
        goTo(end);
        mv.visitLabel(call);
        mv.visitLdcInsn("start");
        mv.visitInsn(ACONST_NULL);
        pushInvocationArray(-1);
        mv.visitMethodInsn(INVOKEINTERFACE, INVOCATION_HANDLER, "invoke",
                "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;", true);
        checkCast(Type.getObjectType(INVOCATION_HANDLER));
        storeLocal(adviceIndex);
        goTo(end);
        mv.visitLabel(handler);
        pop();
        mv.visitLabel(end);
        mv.visitLabel(bodyStart);
    }

    @Override
    protected void onMethodExit(int opcode) {
        // An explicit throw lands in the catch-all from visitMaxs, which reports it.
        if (opcode != ATHROW) {
            emitExit(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        Label handler = new Label();
        mv.visitTryCatchBlock(bodyStart, handler, handler, null);
        mv.visitLabel(handler);
        emitExit(ATHROW);
        mv.visitInsn(ATHROW);
        super.visitMaxs(maxStack, maxLocals);
    }

    /**
     * Calls the handler kept on entry with "finish" (or "error" for ATHROW). A returned or thrown reference must be
     * on top of the stack; it stays there.
     */
    private void emitExit(int opcode) {
        if (opcode == ARETURN || opcode == ATHROW) {
            dup();
            returnValueIndex = newLocal(Type.getObjectType("java/lang/Object"));
            storeLocal(returnValueIndex);
        }
        Label end = new Label();
        loadLocal(adviceIndex);
        mv.visitJumpInsn(IFNULL, end);
        loadLocal(adviceIndex);
        mv.visitLdcInsn(opcode == ATHROW ? "error" : "finish");
        mv.visitInsn(ACONST_NULL);
        pushInvocationArray(opcode);
        mv.visitMethodInsn(INVOKEINTERFACE, INVOCATION_HANDLER, "invoke",
                "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;", true);
        pop();
        mv.visitLabel(end);
    }

    /**
     * Pushes the invocation array.
     *
     * @param opcode the exit opcode, or -1 on entry (slots 8 and 9 null)
     */
    private void pushInvocationArray(int opcode) {
        Type objType = Type.getObjectType("java/lang/Object");
        push(10);
        newArray(objType);

        slot(0);
        mv.visitLdcInsn(pointCut.getClass().getCanonicalName());
        arrayStore(objType);

        slot(1);
        if ((access & ACC_STATIC) != 0) {
            mv.visitInsn(ACONST_NULL);
        } else {
            loadThis();
        }
        arrayStore(objType);

        slot(2);
        mv.visitLdcInsn(name);
        arrayStore(objType);

        slot(3);
        mv.visitLdcInsn(desc);
        arrayStore(objType);

        slot(4);
        loadArgArray();
        arrayStore(objType);

        slot(5);
        //noinspection unchecked
        loadArray(getProperties(), this);
        arrayStore(objType);

        slot(6);
        if ((classNode.version & 0xFFFF) != V1_1 && (classNode.version & 0xFFFF) >= V1_5) {
            mv.visitLdcInsn(Type.getObjectType(className));
        } else {
            mv.visitLdcInsn(ClassUtil.getExternalName(className));
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;", false);
        }
        arrayStore(objType);

        slot(7);
        push(access);
        valueOf(Type.INT_TYPE);
        arrayStore(objType);

        slot(8);
        if (opcode < 0) {
            mv.visitInsn(ACONST_NULL);
        } else {
            push(opcode);
            valueOf(Type.INT_TYPE);
        }
        arrayStore(objType);

        slot(9);
        if (opcode == ARETURN || opcode == ATHROW) {
            loadLocal(returnValueIndex);
        } else {
            mv.visitInsn(ACONST_NULL);
        }
        arrayStore(objType);
    }

    /**
     * Keeps the array and pushes the index of the next store.
     */
    private void slot(int index) {
        dup();
        push(index);
    }

    /**
     * Pushes a String[] holding the given values.
     */
    protected static void loadArray(List<String> values, GeneratorAdapter ga) {
        Type stringType = Type.getObjectType("java/lang/String");
        ga.push(values.size());
        ga.newArray(stringType);
        for (int i = 0; i < values.size(); i++) {
            ga.dup();
            ga.push(i);
            ga.push(values.get(i));
            ga.arrayStore(stringType);
        }
    }
}

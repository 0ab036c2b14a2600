package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * Advice adapter that passes the return value of the method into a statically defined method and hands the result
 * to the advice on exit.
 */
public class ReturnValueWrapForAdviceAdapter extends AgentAroundAdviceAdapter {
    /**
     * These fields identify the static method each returned or thrown reference is passed through
     * before the advice sees it.
     */
    protected final String replacementMethodName;
    protected final String replacementMethodDescriptor;
    protected final String replacementClassLocation;
    /**
     * Marks the start of the range covered by the catch-all handler emitted in visitMaxs.
     */
    private Label startFinally = new Label();

    /**
     * Always wrap with a value of type {@link Object} since we cannot tell at this level the exact type.
     *
     * @param cn                             reference to the class node
     * @param access                         the access flag
     * @param mv                             the {@link MethodVisitor} being wrapped
     * @param className                      the name of the class
     * @param opcode                         the opcode for the points cut
     * @param name                           the name of the method
     * @param desc                           the descriptor of the method
     * @param pointCut                       the point cut that identified this
     * @param replacingMethodToInvoke        the name of the static method to invoke
     * @param replacingMethodToInvokeDescriptor the descriptor of the static method to invoke
     */
    public ReturnValueWrapForAdviceAdapter(ClassNode cn, int opcode, MethodVisitor mv, String className, int access,
            String name, String desc, IPointCut pointCut, String replacingMethodToInvoke,
            String replacingMethodToInvokeDescriptor) {
        // The pointcut name is in dotted form and is turned into the slash-separated internal form
        // used as the owner class. For example, "a.b.C" becomes "a/b/C".
        this(cn, opcode, mv, className, access, name, desc, pointCut, pointCut.getPointCutName().replace(".", "/"),
                replacingMethodToInvoke, replacingMethodToInvokeDescriptor);
    }

    /**
     * Always wrap with a value of type {@link Object} since we cannot tell at this level the exact type.
     *
     * @param cn                             reference to the class node
     * @param access                         the access flag
     * @param mv                             the {@link MethodVisitor} being wrapped
     * @param className                      the name of the class
     * @param opcode                         the opcode for the points cut
     * @param name                           the name of the method
     * @param desc                           the descriptor of the method
     * @param pointCut                       the point cut that identified this
     * @param replacementClassLocation       location of the statically defined method
     * @param replacingMethodToInvoke        the name of the static method to invoke
     * @param replacingMethodToInvokeDescriptor the descriptor of the static method to invoke
     */
    public ReturnValueWrapForAdviceAdapter(ClassNode cn, int opcode, MethodVisitor mv, String className, int access,
            String name, String desc, IPointCut pointCut, String replacementClassLocation,
            String replacingMethodToInvoke, String replacingMethodToInvokeDescriptor) {
        super(cn, opcode, mv, className, access, name, desc, pointCut);
        this.replacementMethodName = replacingMethodToInvoke;
        this.replacementMethodDescriptor = replacingMethodToInvokeDescriptor;
        this.replacementClassLocation = replacementClassLocation;
    }

    /**
     * Used to define the start of the try/catch/finally block that will wrap the exit points
     */
    @Override
    public void visitCode() {
        super.visitCode();
        // Placed after super.visitCode(), so anything the superclass emits there lies before the
        // protected range.
        mv.visitLabel(startFinally);
    }

    @Override
    protected void onMethodExit(int opCode) {
        // Explicit throws inside the method land in the catch-all handler from visitMaxs, which
        // reports them there. Skipping them here stops the same throw from being reported twice.
        if (opCode == ATHROW) {
            return;
        }
        methodExit(opCode);
    }

    /**
     * Called to emit the advice instances for final return points
     *
     * @param opcode the ret opcode to expect
     */
    protected void methodExit(int opcode) {


        //Once identified, calls the stored invocation handler with the exit details
        if (opcode == ATHROW || opcode == ARETURN) {
            // The returned or thrown reference must be on top of the stack here. wrapReturnValue
            // works on a copy, so the original is still there for the return or throw instruction.
            wrapReturnValue();
        }

        // The superclass keeps the invocation handler in local adviceIndex; null means no advice
        // was created for this call.
        loadLocal(adviceIndex); //load the handler from local memory

        final Label labelEndIf = new Label();
        // IFNULL consumes the reference, so the handler is loaded again below as the receiver of
        // invoke.
        mv.visitJumpInsn(IFNULL, labelEndIf); // if handler == null then exit

        /*
         * Call invoke on the TraceInvocationHandler**********************************************
         */
        loadLocal(adviceIndex);
        // InvocationHandler.invoke(proxy, method, args) gets the event name as proxy and null as
        // method, so the handler sees the event name in the proxy argument.
        if (opcode == ATHROW) {
            mv.visitLdcInsn("error");
        } else {
            mv.visitLdcInsn("finish");
        }
        mv.visitInsn(ACONST_NULL);


        /** the object array to hold the params
         *
         * Object[] input = new Object[10];
         */
        push(10);
        // The array has 10 slots. 0 holds the pointcut class name, 1 this (or null if static), 2
        // the method name and 3 the descriptor. 4 holds the arguments, 5 the properties and 6 the
        // owning Class. 7 holds the access flags, 8 the exit opcode and 9 the wrapped value.
        // Adding a slot means raising the size.
        final Type objType = Type.getObjectType("java/lang/Object");
        newArray(objType);


        // arrayStore consumes the array, index and value, so each store starts with dup to keep
        // the array for the next one and for invoke.
        dup();//copy the array
        push(0);//push the index
        mv.visitLdcInsn(pointCut.getClass().getCanonicalName()); //push the value
        arrayStore(objType);//assign the value to the array

        dup();//copy the array
        push(1);//push the index
        if ((access & ACC_STATIC) != 0) { //if the method is static then we should push null on the stack
            mv.visitInsn(ACONST_NULL);
        } else {
            loadThis();
        }
        arrayStore(objType);//assign the value to the array

        dup();//copy the array
        push(2);//push the index
        mv.visitLdcInsn(name); //push the value
        arrayStore(objType);//assign the value to the array

        dup();//copy the array
        push(3);//push the index
        mv.visitLdcInsn(desc); //push the value
        arrayStore(objType);//assign the value to the array

        dup();//copy the array
        push(4);//push the index
        loadArgArray();//build an object array from the method args
        arrayStore(objType);  //assign the value to the array

        dup();//copy the array
        push(5);//push the index
        //noinspection unchecked
        loadArray(getProperties(), this);
        arrayStore(objType);  //assign the value to the array

        dup();//copy the array
        push(6);//push the index
        // The low 16 bits of the version hold the major version. From 49 on, ldc can push a class
        // constant directly; older class files must resolve the class by name at run time.
        if ((classNode.version & 0xFFFF) != V1_1 && (classNode.version & 0xFFFF) >= V1_5) {
            //this is a class file version above 49, thus jdk1.5 or higher
            mv.visitLdcInsn(Type.getObjectType(className));//push the class of the method
        } else {
            //only 1.4 classes need this
            mv.visitLdcInsn(ClassUtil.getExternalName(className));//push the name of the class
            // The one-argument Class.forName resolves through the instrumented class's own loader,
            // since that class is the caller.
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Class", "forName",
                               "(Ljava/lang/String;)Ljava/lang/Class;"); //call forName on the class name
        }
        arrayStore(objType); //assign the value to the array


        dup();//copy the array
        push(7);//push the index
        push(access); //push the access value
        // Boxing is needed because the slots of an Object[] cannot hold an int.
        valueOf(Type.INT_TYPE);//get the INTEGER wrapper value for this value
        arrayStore(objType); //assign the value to the array

        dup();//copy the array
        push(8);//push the index
        push(opcode); //push the opcode constant
        valueOf(Type.INT_TYPE);//get the INTEGER wrapper value for this value
        arrayStore(objType);//assign the value to the array

        dup();//copy the array
        push(9);//push the index

        // Only reference returns and throws carry a wrapped value; primitive and void returns put
        // null in slot 9.
        if (opcode != ATHROW && opcode != ARETURN) {
            mv.visitInsn(ACONST_NULL); // push null
        } else { // push the actual correct return value here
            loadLocal(returnValueIndex);
        }
        arrayStore(objType);//assign the value to the array

        //call the handler's invoke method
        mv.visitMethodInsn(INVOKEINTERFACE, "java/lang/reflect/InvocationHandler", "invoke",
                           "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;");
        // The handler's result is ignored, so the method's own return value is unaffected.
        pop(); //throw the object away
        mv.visitLabel(labelEndIf); //the continuation label
    }

    /**
     * Call a statically defined method with a copy of the value on top of the stack and store its result in a new
     * local. Currently always uses type {@link Object}
     */
    protected void wrapReturnValue() {
        dup();//duplicate the return value
        checkCast(Type.getType("Ljava/lang/Object;"));
        // A new local is allocated at each exit point that wraps a value.
        returnValueIndex = newLocal(Type.getType("Ljava/lang/Object;"));
        // The static method consumes the copy and its result goes to the new local. Its descriptor
        // must take exactly one reference and return one, or the stack would not balance.
        mv.visitMethodInsn(INVOKESTATIC, replacementClassLocation, replacementMethodName, replacementMethodDescriptor);
        storeLocal(returnValueIndex);
    }


    /**
     * Called at the end of the method, use this to emit the finally block
     *
     * @param maxStack  the inferred maximum size of the stack
     * @param maxLocals the inferred maximum size of the methods local variables
     */
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {


        final Label endFinally = new Label();
        // A null catch type catches every Throwable. The range ends where the handler begins, so
        // the handler does not cover itself.
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        // The caught Throwable is on the stack. It is wrapped and reported as an "error" event,
        // then rethrown unchanged.
        methodExit(ATHROW);
        mv.visitInsn(ATHROW);

        super.visitMaxs(maxStack, maxLocals);
    }
}

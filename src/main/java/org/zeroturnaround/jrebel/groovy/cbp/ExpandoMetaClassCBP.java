/*
 * Makes ExpandoMetaClass mark itself uninitialized on class events, and has it ask the reloader to
 * check its class before each initialization check.
 */
package org.zeroturnaround.jrebel.groovy.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ExpandoMetaClassCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass)throws Exception{
        cp.importPackage("org.zeroturnaround.javarebel");
        // A no-op onClassEvent is added to the superclass first, so the super call in the method
        // added next compiles.
        ctClass.getSuperclass().addMethod(CtNewMethod.make(
                "public void onClassEvent(int eventType, Class clazz) {}"
                ,ctClass.getSuperclass()
        ));
        // Clearing initialized happens for every event type, before the superclass hook runs.
        ctClass.addMethod(CtNewMethod.make(
                "public void onClassEvent(int eventType, Class clazz) {"+
                "  this.initialized = false;"+
                "  super.onClassEvent(eventType, clazz);"+
                "}"
                ,ctClass
        ));
        // If checkInitalised is missing or the insert fails, the problem is logged at info level,
        // and the methods added above stay in place.
        try{
        ctClass.getDeclaredMethod("checkInitalised").insertBefore(
                "ReloaderFactory.getInstance().checkAndReload(getTheClass());"
                );
        }catch(Exception e){
            LoggerFactory.getLogger("Groovy").info("Problem changing ExpandoMetaClass.checkInitalised");
        }
    }
}

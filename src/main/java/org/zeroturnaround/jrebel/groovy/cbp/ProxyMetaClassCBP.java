package org.zeroturnaround.jrebel.groovy.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Reruns ProxyMetaClass initialization whenever a class event reaches it.
 */
public class ProxyMetaClassCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass)throws Exception{
    cp.importPackage("org.zeroturnaround.javarebel");

    //Add a no-op onClassEvent to the superclass, so the override below can call super
    ctClass.getSuperclass().addMethod(CtNewMethod.make(
            "public void onClassEvent(int eventType, Class clazz) {}"
            ,ctClass.getSuperclass()
    ));
    
    //re-initialize the meta class on class events
    ctClass.addMethod(CtNewMethod.make(
            "public void onClassEvent(int eventType, Class clazz) {"+
            "  super.onClassEvent(eventType, clazz);"+
            "  super.initialize();"+
            "}"
            ,ctClass
    ));
    }
}

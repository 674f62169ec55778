/*
 * Adds a reload reset to the closure meta-class. The added onClassEvent installs a fresh
 * FastArray(3) for closureMethods and a new HashMap for attributes. It also sets both initialized
 * flags to false and then calls super.onClassEvent.
 */
package org.zeroturnaround.jrebel.groovy.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/** Resets closure methods and attributes on class reload. */
public class ClosureMetaClassCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // Gives the superclass an empty onClassEvent so that the super.onClassEvent call in the
    // generated method below has a target to compile against.
    ctClass.getSuperclass().addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class clazz) {}",
      ctClass.getSuperclass()));

    cp.importPackage("java.util");
    cp.importPackage("org.codehaus.groovy.util");
    cp.importPackage("org.codehaus.groovy.reflection");

    // reset
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class clazz) {" +
      "  closureMethods = new FastArray(3); " +
      "  attributes = new HashMap(); " +
      "  this.initialized = false;" +
      "  this.attributeInitDone = false; " +
      "  super.onClassEvent(eventType, clazz);" +
      " }", ctClass));
  }
}

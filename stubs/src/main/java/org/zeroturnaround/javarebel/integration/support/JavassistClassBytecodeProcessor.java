/* Stand-in for the host's SDK: only the members that the Groovy plug-in calls. */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/** Hands the class to process(ClassPool, ClassLoader, CtClass) as a CtClass of a fresh pool. */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    return process(newClassPool(cl), cl, bytecode);
  }

  /** A pool that sees the defining loader, the SDK and the JDK. */
  ClassPool newClassPool(ClassLoader cl) {
    ClassPool cp = new ClassPool();
    if (cl != null) {
      cp.appendClassPath(new LoaderClassPath(cl));
    }
    cp.appendClassPath(new ClassClassPath(JavassistClassBytecodeProcessor.class));
    cp.appendClassPath(new ClassClassPath(Object.class));
    return cp;
  }

  byte[] process(ClassPool cp, ClassLoader cl, byte[] bytecode) {
    try {
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      process(cp, cl, ctClass);
      return ctClass.isModified() ? ctClass.toBytecode() : bytecode;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}

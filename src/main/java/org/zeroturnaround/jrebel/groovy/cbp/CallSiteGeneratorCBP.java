/*
 * Replaces the body of CallSiteGenerator.isCompilable, so every caller gets false whatever the
 * arguments.
 */
package org.zeroturnaround.jrebel.groovy.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CallSiteGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass)throws Exception {
    ctClass.getDeclaredMethod("isCompilable").setBody("return false;");
  }

}

package org.zeroturnaround.jrebel.groovy.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class GroovyObjectCBP extends JavassistClassBytecodeProcessor {

  /** Registers the processor for every class, as any class may be a Groovy object. */
  public static void register() {
    IntegrationFactory.getInstance().addIntegrationProcessor(new GroovyObjectCBP());
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Groovy objects without __$swapInit get their cached call site array cleared on class init
    if (JavassistUtil.hasDeclaredField(ctClass, "$callSiteArray") &&
        JavassistUtil.implementsInterface(ctClass, "groovy.lang.GroovyObject") &&
        !JavassistUtil.hasDeclaredMethod(ctClass, "__$swapInit")) {
      CtConstructor clinit = ctClass.getClassInitializer();
      // Classes without a static initializer are left unchanged; no initializer is created for
      // them.
      if (clinit != null) {
        // Inserted at the start of the static initializer, so the field is null before any of the
        // class's own static code runs.
        clinit.insertBefore("$callSiteArray = null;");
      }
    }
  }
}

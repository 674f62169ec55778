/*
 * Rewrites the Groovy cached-class bytecode at load time so each instance becomes a class-event
 * listener that, on reload, drops its reflected member data and re-reads the class modifiers.
 * Every constructor registers the new instance, wrapped by WeakUtil.weakCEL, as a hierarchy reload
 * listener for cachedClass. The added onClassEvent then performs the reset.
 */
package org.zeroturnaround.jrebel.groovy.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CachedClassCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the compiled snippet source below name ReloaderFactory, WeakUtil and
    // ClassEventListener without package prefixes.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // this == cachedClass
    // implement ClassEventListener
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // remove final from modifiers so that we can adjust on reload
    JavassistUtil.removeFinalModifer(ctClass, "modifiers");

    final CtConstructor[] cs = ctClass.getConstructors();
    for(int i = 0; i < cs.length; i++) {
      // insertAfter runs once the constructor body has finished, and $0 is Javassist's name for
      // this, so the fully built instance is what gets registered.
      cs[i].insertAfter("ReloaderFactory.getInstance().addHierarchyReloadListener(cachedClass, WeakUtil.weakCEL($0));");
    }

    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {" +
        "  return ClassEventListener.PRIORITY_DEFAULT + 10;" +
        "}",
      ctClass));

    // If the fields member is an array (the Groovy 1.5 layout), the three caches are nulled.
    // Otherwise they are treated as collections and cleared in place.
    final boolean isGroovy15 = ctClass.getDeclaredField("fields").getType().isArray();

    String methodBody;
    if (isGroovy15) {
      methodBody =
        "  fields = null; " +
        "  constructors = null; " +
        "  methods = null; ";
    } else {
      methodBody =
        "  fields.clear(); " +
        "  constructors.clear(); " +
        "  methods.clear(); ";
    }

    // reset
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class clazz) {" +
      methodBody +
      "  modifiers = clazz.getModifiers();" +
      " }", ctClass));
  }
}

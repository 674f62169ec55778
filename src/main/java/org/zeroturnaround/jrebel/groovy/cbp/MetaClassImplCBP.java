/*
 * Patches Groovy's MetaClassImpl so each instance listens for reloads of theClass and rebuilds its
 * indexes. Versions without newGroovyMethodsSet are left untouched apart from a warning.
 * Constructors that call super register the instance. The generated onClassEvent replaces every
 * index with a fresh container, chosen from this Groovy version's field layout, clears initialized
 * and re-runs initialize(). When present, checkInitalised first asks the reloader to check
 * theClass. The caching key records which MetaMethodIndex constructor exists.
 */
package org.zeroturnaround.jrebel.groovy.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Reinitializes the MetaClassImpl indexes on class reload.
 */
public class MetaClassImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // newGroovyMethodsSet acts as the version probe. Without it, no interface, listener or reset
    // method is added.
    if (!JavassistUtil.hasDeclaredField(ctClass, "newGroovyMethodsSet")) {
      LoggerFactory.getLogger("Groovy").warn("unsupported groovy version");
      return;
    }

    // this == metaClassImpl
    // implement ClassEventListener
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    final CtConstructor[] cs = ctClass.getConstructors();
    for(int i = 0; i < cs.length; i++) {
      // only constructors that call super, so each instance registers once
      if (cs[i].callsSuper()) {
        cs[i].insertAfter("ReloaderFactory.getInstance().addHierarchyReloadListener(theClass, WeakUtil.weakCEL($0));");
      }
    }

    // Returns PRIORITY_DEFAULT, which is ten lower than the value the cached-class listener
    // returns.
    ctClass.addMethod(CtNewMethod.make(
      "public int priority() {" +
      "  return ClassEventListener.PRIORITY_DEFAULT;" +
      "}",
      ctClass));

    cp.importPackage("java.util");
    cp.importPackage("org.codehaus.groovy.runtime.metaclass");
    cp.importPackage("org.codehaus.groovy.util");
    cp.importPackage("org.codehaus.groovy.reflection");
    cp.importPackage("groovy.lang");

    // The declared type of classPropertyIndex decides which container constructors are spliced
    // into the reset source.
    final String propertyIndexClass = ctClass.getDeclaredField("classPropertyIndex").getType().getName();

    String newMethodIndex;
    String newStaticPropertyIndex;
    String newNewGroovyMethodsSet;

    // Example: if the field is declared as java.util.Map, both property indexes get LinkedHashMap,
    // the static index gets LinkedHashMap and the method set gets LinkedHashSet.
    if ("java.util.Map".equals(propertyIndexClass)) {
      // the field type differs between Groovy versions
      newMethodIndex = "new java.util.LinkedHashMap()";
      newStaticPropertyIndex = "new LinkedHashMap()";
      newNewGroovyMethodsSet = "new LinkedHashSet()";
    } else {
      // A static nested MethodIndex has a no-argument constructor. A non-static inner class needs
      // the enclosing instance, so this is passed.
      final CtClass methodIndexClass = cp.get(ctClass.getName() + "$MethodIndex");
      newMethodIndex = (Modifier.isStatic(methodIndexClass.getModifiers()) ?
        "new MetaClassImpl$MethodIndex()" :
        "new MetaClassImpl$MethodIndex(this)");
      newStaticPropertyIndex = "new SingleKeyHashMap()";
      newNewGroovyMethodsSet = "new HashSet()";
    }

    // remove final from modifiers so that we can adjust on reload
    JavassistUtil.removeFinalModifer(ctClass, "theCachedClass");
    JavassistUtil.removeFinalModifer(ctClass, "classPropertyIndex");
    JavassistUtil.removeFinalModifer(ctClass, "classPropertyIndexForSuper");
    JavassistUtil.removeFinalModifer(ctClass, "staticPropertyIndex");
    JavassistUtil.removeFinalModifer(ctClass, "allMethods");
    JavassistUtil.removeFinalModifer(ctClass, "arrayLengthProperty");
    JavassistUtil.removeFinalModifer(ctClass, "newGroovyMethodsSet");
    JavassistUtil.removeFinalModifer(ctClass, "metaMethodIndex");

    // If arrayLengthProperty is not declared, the length property is instead put into the
    // classPropertyIndex submap for theCachedClass.
    final String resetMetaArrayLength = JavassistUtil.hasDeclaredField(ctClass, "arrayLengthProperty")
      ? "  this.arrayLengthProperty = new MetaArrayLengthProperty(); "
      : "  subMap(classPropertyIndex, theCachedClass).put(\"length\", new MetaArrayLengthProperty());";

    // reset
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class clazz) {" +
      "  LoggerFactory.getLogger(\"Groovy\").info(\"MetaClassImpl reinitialized for {}\", clazz);" +
      "  this.theCachedClass = ReflectionCache.getCachedClass(theClass);" +
      "  constructors = new FastArray(this.theCachedClass.getConstructors()); " +
      "  this.classPropertyIndex = " + newMethodIndex + "; " +
      "  this.classPropertyIndexForSuper = " + newMethodIndex + "; " +
      "  this.staticPropertyIndex = " + newStaticPropertyIndex + "; " +
      "  this.allMethods = new ArrayList(); " +
      resetMetaArrayLength +
      "  this.newGroovyMethodsSet = " + newNewGroovyMethodsSet + "; " +
      "  this.metaMethodIndex = new MetaMethodIndex(" + (hasMetaMethodIndexCachedClass(cp) ? "this.theCachedClass" : "") + "); " +
      getNewMetaMethods(ctClass) +
      "  this.initialized = false; " +
      "  initialize();" +
      "}",
      ctClass));

    // Prepends a reload check to checkInitalised, so each call first lets the reloader check
    // theClass. A NotFoundException simply leaves the method unpatched.
    try {
      ctClass.getDeclaredMethod("checkInitalised").insertBefore("{" +
        "  ReloaderFactory.getInstance().checkAndReload(theClass);" +
        "}");
    } catch (NotFoundException e) {
      // method not present in this Groovy version
    }
  }

  /**
   * Returns an assignment that refreshes myNewMetaMethods from theCachedClass, after dropping its
   * final modifier. Any exception, not just a missing field, yields an empty string, so the reset
   * source gets no such statement.
   */
  private String getNewMetaMethods(CtClass ctClass) {
    String myNewMetaMethods = "";
    try {
      ctClass.getDeclaredField("myNewMetaMethods");
      JavassistUtil.removeFinalModifer(ctClass, "myNewMetaMethods");
      myNewMetaMethods = "this.myNewMetaMethods = theCachedClass.getNewMetaMethods();";
    } catch (Exception e) {
      // field not present
    }
    return myNewMetaMethods;
  }

  /**
   * True when MetaMethodIndex declares a constructor taking CachedClass. The reset then passes
   * this.theCachedClass; otherwise it calls the no-argument constructor.
   */
  private boolean hasMetaMethodIndexCachedClass(ClassPool cp) {
    return JavassistUtil.hasDeclaredConstructor(cp, "org.codehaus.groovy.runtime.metaclass.MetaMethodIndex",
        new String[] {"org.codehaus.groovy.reflection.CachedClass"});
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The same probe is the cache flag, so bytecode generated for one MetaMethodIndex constructor
    // shape is kept apart from bytecode generated for the other.
    return CachingPolicy.keyOnFlags(hasMetaMethodIndexCachedClass(cp));
  }
}

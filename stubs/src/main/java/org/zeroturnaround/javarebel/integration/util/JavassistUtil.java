/* Stand-in for the host's SDK: only the members that the Groovy plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;

public class JavassistUtil {
  /** The method declared by ctClass under that name, or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        return m;
      }
    }
    return null;
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    return getDeclaredMethod(ctClass, name) != null;
  }

  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    try {
      ctClass.getDeclaredField(name);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  /** Whether ctClass or one of its superclasses implements the interface; false where a type is missing. */
  public static boolean implementsInterface(CtClass ctClass, String interfaceName) {
    try {
      return ctClass.subtypeOf(ctClass.getClassPool().get(interfaceName));
    } catch (NotFoundException e) {
      return false;
    }
  }

  /** Drops final from the declared field; does nothing where there is no such field. */
  public static void removeFinalModifer(CtClass ctClass, String fieldName) {
    try {
      CtField f = ctClass.getDeclaredField(fieldName);
      f.setModifiers(Modifier.clear(f.getModifiers(), Modifier.FINAL));
    } catch (NotFoundException e) {
      // nothing to change
    }
  }

  public static boolean hasDeclaredConstructor(ClassPool cp, String className, String[] paramTypeNames) {
    try {
      CtClass[] params = new CtClass[paramTypeNames.length];
      for (int i = 0; i < params.length; i++) {
        params[i] = cp.get(paramTypeNames[i]);
      }
      cp.get(className).getDeclaredConstructor(params);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }
}

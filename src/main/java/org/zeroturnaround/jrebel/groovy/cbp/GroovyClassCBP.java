package org.zeroturnaround.jrebel.groovy.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * This CBP removes Groovy timestamp fields from classes, together with
 * the accesses to them in the class initializer.
 *
 */
public class GroovyClassCBP implements ClassBytecodeProcessor {

  /** JRebel's {@link Logger} */
  private static final Logger log = LoggerFactory.getInstance();

  /** Timestamp prefix */
  private static final String TIMESTAMP_FIELD_PREFIX = "__timeStamp__239_neverHappen";

  /** Timestamp remover */
  private static final TimestampRemover timestampRemover = new TimestampRemover();

  /**
   * @see org.zeroturnaround.javarebel.ClassBytecodeProcessor#process(java.lang.ClassLoader, java.lang.String, byte[])
   */
  public byte[] process(ClassLoader classLoader, String classname, byte[] bytecode) {
    try {
      // ISO-8859-1 maps each byte to exactly one char, so the ASCII prefix stored in the constant
      // pool shows up unchanged. A chance match costs only the full processing below.
      if (!new String(bytecode, "ISO-8859-1").contains(TIMESTAMP_FIELD_PREFIX)) {
        // avoid expensive processing of classes without a timestamp field
        return bytecode;
      }

      return timestampRemover.process(classLoader, classname, bytecode);
    } catch (Throwable e) {
      // Any failure, including Errors, leaves the class loading with its original bytes unchanged.
      log.echoPrefix("Class '" + classname + "' could not be processed:");
      log.errorEcho(e);
      return bytecode;
    }
  }

  /**
   * Timestamp remover removes the timestamp field if it is defined
   */
  private static class TimestampRemover extends JavassistClassBytecodeProcessor {

    /**
     * Processes class by removing timestamp field
     *
     * @param classPool {@link ClassPool}
     * @param classLoader {@link ClassLoader}
     * @param ctClass {@link CtClass}
     * @throws Exception
     * @see org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor#process(org.zeroturnaround.bundled.javassist.ClassPool, java.lang.ClassLoader, org.zeroturnaround.bundled.javassist.CtClass)
     */
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
      CtField[] fields = ctClass.getDeclaredFields();
      for (int i=0; i<fields.length; i++) {
        CtField field = fields[i];
        // A prefix match removes every field whose name begins with it, not just one.
        if (field.getName().startsWith(TIMESTAMP_FIELD_PREFIX)) {
          ctClass.removeField(field);
        }
      }

      CtConstructor classInitializer = ctClass.getClassInitializer();
      // A class without static initialization has no class initializer and needs no rewriting.
      if (classInitializer != null) {
        classInitializer.instrument(new ExprEditor() {
          public void edit(FieldAccess access) throws CannotCompileException {
            if (access.getFieldName().startsWith(TIMESTAMP_FIELD_PREFIX)) {
              // Turning each access into an empty block drops the initializer's reference to the
              // removed field, which would otherwise raise NoSuchFieldError when it runs.
              access.replace("{}");
            }
          }
        });
      }
    }
  }
}

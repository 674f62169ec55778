package org.zeroturnaround.jrebel.groovy.cbp;

import java.lang.ref.SoftReference;
import java.net.URI;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.groovy.StubCacheCleaner;

public class AsmDecompilerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass)
    throws Exception {
    final CtMethod parseClass = JavassistUtil.getDeclaredMethod(ctClass, "parseClass");
    // Without parseClass there is nothing to hook, so the class is left unchanged and gets no
    // cleaner field.
    if (parseClass == null) return;
    cp.importPackage("org.codehaus.groovy.ast.decompiled");
    cp.importPackage(StubCacheCleaner.class.getName());
    cp.importPackage(SoftReference.class.getName());
    cp.importPackage(URI.class.getName());
    ctClass.addField(CtField.make("private static final StubCacheCleaner jrCacheCleaner;", ctClass));
    // Chooses the cache: a stubCache field declared on the class itself, otherwise the map field
    // of the nested StubCache class.
    if (JavassistUtil.hasDeclaredField(ctClass, "stubCache")) {
      // insertAfter puts the assignment at the end of the static initializer, after the class's
      // own static fields are set.
      ctClass.makeClassInitializer().insertAfter("jrCacheCleaner = new StubCacheCleaner(stubCache);");
    } else {
      ctClass.makeClassInitializer().insertAfter("jrCacheCleaner = new StubCacheCleaner(AsmDecompiler.StubCache.map);");
    }
    parseClass.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Every put call in parseClass is matched by name only. The original call runs first and
        // its result is kept. The value argument is then unwrapped as a SoftReference to a
        // ClassStub, and a stub that has already been collected is skipped.
        if ("put".equals(m.getMethodName())) {
          m.replace("  $_ = $proceed($$);"
                  + "  SoftReference sr = (SoftReference)$2;"
                  + "  ClassStub cs = (ClassStub)sr.get();"
                  + "  if (cs != null) {"
                  + "    AsmDecompiler.jrCacheCleaner.registerStub((URI)$1, cs.className);"
                  + "  }");
        }
      }
    });
  }

}

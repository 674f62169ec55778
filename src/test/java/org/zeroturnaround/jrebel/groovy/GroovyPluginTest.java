package org.zeroturnaround.jrebel.groovy;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import groovy.lang.ExpandoMetaClass;
import groovy.lang.GroovyObject;
import groovy.lang.GroovyShell;
import groovy.lang.GroovySystem;
import groovy.lang.MetaClass;
import groovy.lang.MetaClassImpl;
import groovy.lang.ProxyMetaClass;
import groovy.lang.TracingInterceptor;
import org.codehaus.groovy.ast.decompiled.AsmDecompiler;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.reflection.CachedClass;
import org.codehaus.groovy.reflection.CachedMethod;
import org.codehaus.groovy.reflection.ReflectionCache;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.callsite.CallSiteGenerator;
import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.bytecode.CodeIterator;
import org.zeroturnaround.bundled.javassist.bytecode.Opcode;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.jrebel.groovy.cbp.GroovyClassCBP;
import org.zeroturnaround.jrebel.groovy.cbp.GroovyObjectCBP;

/** Runs under the stand-in agent (see pom.xml), which loads GroovyPlugin as the host does. */
public class GroovyPluginTest {
  /**
   * V1 and V2 declare the same three methods and differ only in run's body: V1's run returns "n",
   * while V2's returns twice(21) + name(), which is 42 + "n", giving "42n".
   */
  private static final String V1 = "class Foo { String run() { name() }\n String name() { 'n' }\n int twice(int i) { i * 2 } }";
  private static final String V2 = "class Foo { String run() { twice(21) + name() }\n String name() { 'n' }\n int twice(int i) { i * 2 } }";
  /**
   * collect over [1, 2] gives [10, 20] with CLOSURE_V1 and [20, 40] with CLOSURE_V2, so the result
   * shows which closure body ran.
   */
  private static final String CLOSURE_V1 = "class Foo { def run() { [1, 2].collect { it * 10 } } }";
  private static final String CLOSURE_V2 = "class Foo { def run() { [1, 2].collect { it * 20 } } }";

  /**
   * JUnit builds a new instance for each test, so each test compiles into its own empty directory.
   * dir must stay declared before loader: newLoader reads dir, and if the order were swapped it
   * would see null and fail with a RuntimeException.
   */
  private final File dir = createDir();
  /**
   * The parent is the test's own loader, so Groovy and plug-in classes come from there and only
   * the compiled Groovy classes come from dir.
   */
  private final ClassLoader loader = newLoader();

  @Test
  public void checkDependenciesFindsGroovyOnlyWhereItIs() throws Exception {
    GroovyPlugin plugin = new GroovyPlugin();
    // A null parent leaves only the bootstrap loader, so no Groovy class can be found through
    // jdkOnly and checkDependencies must answer false.
    ClassLoader jdkOnly = new URLClassLoader(new URL[0], null);
    // The lambda serves as the ClassResourceSource and maps a dotted name to its class file path;
    // for example, groovy.lang.GroovyObject becomes groovy/lang/GroovyObject.class.
    assertTrue(plugin.checkDependencies(loader, name -> loader.getResource(name.replace('.', '/') + ".class")));
    assertFalse(plugin.checkDependencies(jdkOnly, name -> jdkOnly.getResource(name.replace('.', '/') + ".class")));
  }

  @Test
  public void reloadClearsCallSiteArrayAndGivesNewBody() throws Exception {
    Class<?> foo = compileAndLoad("Foo", V1);
    Object o = foo.newInstance();
    // This first dynamic call goes through Foo's call sites, so the call site array is filled
    // before the reload.
    assertEquals("n", call(o, "run"));
    reload(foo, V2);
    Field callSites = foo.getDeclaredField("$callSiteArray");
    callSites.setAccessible(true);
    // $callSiteArray is static, hence get(null); after the reload it must be null, so the next
    // call builds call sites for the new body.
    assertNull(callSites.get(null));
    // The same instance o, created before the reload, now runs V2's body: the class was redefined
    // in place and not replaced.
    assertEquals("42n", call(o, "run"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void reloadDropsDecompiledStub() throws Exception {
    Class<?> foo = compileAndLoad("Foo", V1);
    compile(true, "class User { def use(Foo f) { f.run() } }");
    Field field = Class.forName(AsmDecompiler.class.getName() + "$StubCache").getDeclaredField("map");
    field.setAccessible(true);
    Map<URI, ?> stubCache = (Map<URI, ?>) field.get(null);
    URI stub = new File(dir, "Foo.class").toURI();
    assertTrue(stubCache.containsKey(stub));
    reload(foo, V2);
    assertFalse(stubCache.containsKey(stub));
  }

  @Test
  public void stubsRegisteredFromManyThreadsDuringReloadsAreAllDropped() throws Exception {
    // Four threads each put 20000 distinct URIs into the map and register each one for String. For
    // example, thread 2 covers stub:40000 to stub:59999. Meanwhile the main thread keeps firing
    // reload events for String. The final event, fired after every thread has joined, must leave
    // the map empty. That means no registration may be lost when it races with a clear.
    Map<URI, Object> cache = new ConcurrentHashMap<URI, Object>();
    StubCacheCleaner cleaner = new StubCacheCleaner(cache);
    Thread[] threads = new Thread[4];
    for (int t = 0; t < threads.length; t++) {
      int from = t * 20000;
      threads[t] = new Thread(() -> {
        for (int i = from; i < from + 20000; i++) {
          URI uri = URI.create("stub:" + i);
          cache.put(uri, uri);
          cleaner.registerStub(uri, "java.lang.String");
        }
      });
      threads[t].start();
    }
    // Only thread 0 is watched here, so the other threads may still be running afterwards; the
    // joins below wait for them before the last event.
    while (threads[0].isAlive()) {
      cleaner.onClassEvent(ClassEventListener.TYPE_RELOADED, String.class);
    }
    for (Thread t : threads) {
      t.join();
    }
    cleaner.onClassEvent(ClassEventListener.TYPE_RELOADED, String.class);
    assertTrue(cache.isEmpty());
  }

  @Test
  public void metaClassAndCachedClassFollowReloadOfClassAndSuperclass() throws Exception {
    // Sub is compiled with Foo and inherits run and name from it, so a reload of Foo alone must
    // refresh Sub's meta class as well.
    String sub = "\nclass Sub extends Foo { }";
    Class<?> foo = compileAndLoad("Foo", V1 + sub);
    Class<?> subClass = loader.loadClass("Sub");
    MetaClass fooMeta = metaClass(foo);
    MetaClass subMeta = metaClass(subClass);
    // The cached methods and meta methods are taken before the reload so that the assertions below
    // can check that the same MetaClass and CachedClass objects hand out new ones afterwards.
    CachedClass cached = ReflectionCache.getCachedClass(foo);
    CachedMethod[] methods = cached.getMethods();
    Object fooMethod = fooMeta.getMetaMethod("name", new Object[0]);
    Object subMethod = subMeta.getMetaMethod("name", new Object[0]);
    reload(foo, V2 + sub);
    assertNotSame(methods, cached.getMethods());
    assertNotSame(fooMethod, fooMeta.getMetaMethod("name", new Object[0]));
    assertNotSame(subMethod, subMeta.getMetaMethod("name", new Object[0]));
    // Calling through the meta class objects that were obtained before the reload shows they are
    // still in use and now dispatch to V2's run.
    assertEquals("42n", fooMeta.invokeMethod(foo.newInstance(), "run", new Object[0]));
    assertEquals("42n", subMeta.invokeMethod(subClass.newInstance(), "run", new Object[0]));
  }

  @Test
  public void callSiteGenerationIsOff() throws Exception {
    // String.length is an ordinary public JDK method, so this assertion holds only when call site
    // generation is switched off.
    assertFalse(CallSiteGenerator.isCompilable(CachedMethod.find(String.class.getMethod("length"))));
  }

  @Test
  public void expandoMethodSurvivesReload() throws Exception {
    Class<?> foo = compileAndLoad("Foo", V1);
    // The shell uses loader so the script sees Foo. Assigning Foo.metaClass.extra replaces Foo's
    // meta class with an ExpandoMetaClass. That class extends MetaClassImpl, so the metaClass
    // helper's check still passes.
    GroovyObject o = (GroovyObject) new GroovyShell(loader).evaluate("Foo.metaClass.extra = { -> 'extra' }; new Foo()");
    assertTrue(metaClass(foo) instanceof ExpandoMetaClass);
    reload(foo, V2);
    // The closure-backed method added before the reload must still be found, and run must give the
    // new body, on the same object.
    assertEquals("extra", o.invokeMethod("extra", null));
    assertEquals("42n", o.invokeMethod("run", null));
  }

  @Test
  public void proxyInterceptsAfterReload() throws Exception {
    Class<?> foo = compileAndLoad("Foo", V1);
    // The proxy meta class is built and given a TracingInterceptor before the reload, so the
    // assertions check that this proxy still finds methods and still calls its interceptor
    // afterwards.
    ProxyMetaClass proxy = ProxyMetaClass.getInstance(foo);
    TracingInterceptor tracing = new TracingInterceptor();
    StringWriter trace = new StringWriter();
    tracing.setWriter(trace);
    proxy.setInterceptor(tracing);
    reload(foo, V2);
    assertNotNull(proxy.getMetaMethod("name", new Object[0]));
    assertEquals("42n", proxy.invokeMethod(foo.newInstance(), "run", new Object[0]));
    assertTrue(trace.toString().contains("before Foo.run()"));
  }

  @Test
  public void closureRunsAfterReload() throws Exception {
    Class<?> foo = compileAndLoad("Foo", CLOSURE_V1);
    Object o = foo.newInstance();
    assertEquals(Arrays.asList(10, 20), call(o, "run"));
    // Foo$_run_closure1 is the class that Groovy generates for the first closure in run. Its
    // doCall meta method for an Integer argument is captured so that it can be compared after the
    // reload.
    Class<?> closure = loader.loadClass("Foo$_run_closure1");
    MetaClass closureMeta = metaClass(closure);
    Object doCall = closureMeta.getMetaMethod("doCall", new Object[] {1});
    reload(foo, CLOSURE_V2);
    assertNotSame(doCall, closureMeta.getMetaMethod("doCall", new Object[] {1}));
    assertEquals(Arrays.asList(20, 40), call(o, "run"));
  }

  @Test
  public void timestampFieldIsRemovedAtLoad() throws Exception {
    // The class is built with javassist rather than compiled from Groovy. It has a static Long
    // field with the timestamp naming pattern and a static int, both set by its static
    // initializer.
    CtClass ct = ClassPool.getDefault().makeClass("Stamped");
    ct.addField(CtField.make("public static Long __timeStamp__239_neverHappen1700000000000;", ct));
    ct.addField(CtField.make("public static int ready;", ct));
    ct.makeClassInitializer().setBody("{ __timeStamp__239_neverHappen1700000000000 = Long.valueOf(1L); ready = 1; }");
    byte[] bytes = ct.toBytecode();
    // The anonymous subclass exposes the protected defineClass. Defining through a real class
    // loader puts the bytes through the agent's transformer, and so through the plug-in's
    // processors.
    Class<?> stamped = new ClassLoader(loader) {
      Class<?> define() {
        return defineClass("Stamped", bytes, 0, bytes.length);
      }
    }.define();
    // Reading ready runs the static initializer. A store to the removed timestamp field would
    // throw NoSuchFieldError there, so ready being 1 shows that both the field and its assignment
    // are gone.
    assertEquals(1, stamped.getField("ready").getInt(null));
    // Only ready must remain among the declared fields.
    assertEquals(1, stamped.getDeclaredFields().length);

    // The bytes contain the timestamp marker but are not a class file. ISO-8859-1 maps each
    // character to one byte. The processor must return the same array object, passing the input on
    // unchanged rather than throwing.
    byte[] broken = "not a class __timeStamp__239_neverHappen".getBytes("ISO-8859-1");
    assertSame(broken, new GroovyClassCBP().process(loader, "Broken", broken));
  }

  @Test
  public void callSiteArrayIsClearedFirstInStaticInitializer() throws Exception {
    // Holder's static field initializer gives it a static initializer, in which the processed code
    // must come first.
    compile(false, "class Holder { static int count = 5\n int get() { count } }");
    // The bytes are read from the file and processed directly; Holder is never loaded.
    byte[] processed = new GroovyObjectCBP().process(loader, "Holder", Files.readAllBytes(new File(dir, "Holder.class").toPath()));
    CtClass ct = new ClassPool().makeClass(new ByteArrayInputStream(processed));
    CodeIterator code = ct.getClassInitializer().getMethodInfo().getCodeAttribute().iterator();
    // code.next() returns the offset of the next instruction, and byteAt gives its opcode. The
    // first two instructions must be aconst_null followed by a putstatic.
    assertEquals(Opcode.ACONST_NULL, code.byteAt(code.next()));
    int putstatic = code.next();
    assertEquals(Opcode.PUTSTATIC, code.byteAt(putstatic));
    // The two bytes after the putstatic opcode are its constant pool index, and the field it
    // refers to must be $callSiteArray.
    assertEquals("$callSiteArray", ct.getClassFile().getConstPool().getFieldrefName(code.u16bitAt(putstatic + 1)));
  }

  /**
   * Wraps the checked exception so that it can be called from a field initializer.
   */
  private static File createDir() {
    try {
      return Files.createTempDirectory("groovy-plugin").toFile();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private ClassLoader newLoader() {
    try {
      return new URLClassLoader(new URL[] {dir.toURI().toURL()}, getClass().getClassLoader());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Compiles to class files in dir, optionally against the class files already there. */
  private void compile(boolean againstDir, String source) {
    // Classes are written into dir, overwriting earlier class files of the same name, which is how
    // reload makes the reloader see a change.
    CompilerConfiguration config = new CompilerConfiguration();
    config.setTargetDirectory(dir);
    if (againstDir) {
      config.setClasspathList(Collections.singletonList(dir.getPath()));
    }
    CompilationUnit unit = new CompilationUnit(config);
    // System.nanoTime makes each source name distinct between successive compiles.
    unit.addSource("Source" + System.nanoTime() + ".groovy", source);
    unit.compile(Phases.OUTPUT);
  }

  private Class<?> compileAndLoad(String name, String source) throws Exception {
    compile(false, source);
    return loader.loadClass(name);
  }

  /** Recompiles, then lets the host's per-class check (once in 100 ms) see the new class files. */
  private void reload(Class<?> c, String source) throws Exception {
    compile(false, source);
    // 150 ms is longer than the 100 ms the host waits between checks of one class, so
    // checkAndReload below is not skipped.
    Thread.sleep(150);
    ReloaderFactory.getInstance().checkAndReload(c);
  }

  private static MetaClass metaClass(Class<?> c) {
    // The assertion also accepts subclasses of MetaClassImpl, such as ExpandoMetaClass, so tests
    // receive the registry's real meta class for c.
    MetaClass meta = GroovySystem.getMetaClassRegistry().getMetaClass(c);
    assertTrue(meta instanceof MetaClassImpl);
    return meta;
  }

  private static Object call(Object o, String method) {
    // Calls the method dynamically, as Groovy code would, with a null argument list meaning no
    // arguments. This sends the call through the meta class and call site caches that a reload
    // must refresh.
    return InvokerHelper.invokeMethod(o, method, null);
  }
}

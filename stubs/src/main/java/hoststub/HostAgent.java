/*
 * Stand-in for the host, the class-reloading java agent that loads the plug-in: it applies the
 * registered processors as classes load, and reloads classes whose class files change on disk.
 */
package hoststub;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Reloader;

public class HostAgent implements ClassFileTransformer, Integration, Reloader {
  public static final HostAgent HOST = new HostAgent();

  private Instrumentation inst;
  /** Each entry: the registered loader, the class name (null for every class) and the processor. */
  private final List<Object[]> processors = new CopyOnWriteArrayList<Object[]>();
  private final List<ClassEventListener> classListeners = new CopyOnWriteArrayList<ClassEventListener>();
  /** Each entry: the class that the listener was registered for, and the listener. */
  private final List<Object[]> hierarchyListeners = new CopyOnWriteArrayList<Object[]>();
  /** Classes loaded from a directory, keyed on their loader and name. */
  private final Map<List<Object>, Record> records = new ConcurrentHashMap<List<Object>, Record>();
  private final ThreadLocal<Boolean> transforming = new ThreadLocal<Boolean>();
  private boolean reloading;

  /** A class file and what it was like when its class was last defined. */
  static class Record {
    final ClassLoader loader;
    final String name;
    final File file;
    long modified;
    long length;
    volatile long used;

    Record(ClassLoader loader, String name, File file) {
      this.loader = loader;
      this.name = name;
      this.file = file;
      mark();
    }

    /** Takes the file as it is now as the one that the class was defined from. */
    void mark() {
      modified = file.lastModified();
      length = file.length();
    }

    boolean changed() {
      return file.lastModified() != modified || file.length() != length;
    }
  }

  public static void premain(String pluginClass, Instrumentation inst) throws Exception {
    HOST.inst = inst;
    inst.addTransformer(HOST);
    ClassLoader cl = ClassLoader.getSystemClassLoader();
    Plugin plugin = (Plugin) Class.forName(pluginClass, true, cl).getDeclaredConstructor().newInstance();
    boolean enabled = plugin.checkDependencies(cl, name -> cl.getResource(name.replace('.', '/') + ".class"));
    System.out.println("[host] plugin " + plugin.getId() + " (" + plugin.getName() + "): " + plugin.getDescription()
        + (enabled ? " enabled" : " disabled"));
    if (enabled) {
      plugin.preinit();
    }
    Thread watcher = new Thread(HOST::watch, "host-reloader");
    watcher.setDaemon(true);
    watcher.start();
  }

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    processors.add(new Object[] {cl, className, processor});
  }

  public void addIntegrationProcessor(ClassBytecodeProcessor processor) {
    processors.add(new Object[] {null, null, processor});
  }

  public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (loader == null || className == null || transforming.get() != null) {
      return null; // javassist loads classes while it processes: those pass as they are
    }
    transforming.set(Boolean.TRUE);
    try {
      String name = className.replace('/', '.');
      byte[] result = bytes;
      for (Object[] p : processors) {
        if (p[1] == null || p[1].equals(name) && isSelfOrChild(loader, (ClassLoader) p[0])) {
          try {
            result = ((ClassBytecodeProcessor) p[2]).process(loader, name, result);
          } catch (Throwable t) {
            System.out.println("[host] processor " + p[2].getClass().getName() + " failed on " + name + ": " + t);
            t.printStackTrace(System.out);
          }
        }
      }
      if (redefined == null) {
        record(loader, name, className, pd);
      }
      return result == bytes ? null : result;
    } finally {
      transforming.remove();
    }
  }

  private static boolean isSelfOrChild(ClassLoader loader, ClassLoader registered) {
    for (ClassLoader l = loader; l != null; l = l.getParent()) {
      if (l == registered) {
        return true;
      }
    }
    return false;
  }

  private void record(ClassLoader loader, String name, String className, ProtectionDomain pd) {
    URL location = pd == null || pd.getCodeSource() == null ? null : pd.getCodeSource().getLocation();
    if (location != null && "file".equals(location.getProtocol())) {
      try {
        File file = new File(new File(location.toURI()), className + ".class");
        if (file.isFile()) {
          records.put(Arrays.<Object>asList(loader, name), new Record(loader, name, file));
        }
      } catch (Exception e) {
        // not a directory of class files
      }
    }
  }

  public void addClassReloadListener(ClassEventListener listener) {
    classListeners.add(listener);
  }

  public void addHierarchyReloadListener(Class<?> klass, ClassEventListener listener) {
    hierarchyListeners.add(new Object[] {klass, listener});
  }

  /** Reads klass's class file at most every 100 ms; all changed classes reload with it. */
  public void checkAndReload(Class<?> klass) {
    Record r = records.get(Arrays.<Object>asList(klass.getClassLoader(), klass.getName()));
    long now = System.nanoTime();
    if (r == null || now - r.used < 100000000L) {
      return;
    }
    r.used = now;
    synchronized (this) {
      if (!reloading && r.changed()) {
        reloadChanged();
      }
    }
  }

  /** Checks the class files about twice a second, as the host does while an application runs. */
  private void watch() {
    while (true) {
      try {
        Thread.sleep(500);
        for (Record r : records.values()) {
          if (r.changed()) {
            Thread.sleep(200); // the rest of a compiler's output comes with it
            synchronized (this) {
              reloadChanged();
            }
            break;
          }
        }
      } catch (Throwable t) {
        t.printStackTrace(System.out);
      }
    }
  }

  /** Redefines every class whose file changed in one call, then tells the listeners. */
  private void reloadChanged() {
    List<ClassDefinition> definitions = new ArrayList<ClassDefinition>();
    for (Record r : records.values()) {
      if (r.changed()) {
        try {
          r.mark();
          Class<?> c = Class.forName(r.name, false, r.loader);
          definitions.add(new ClassDefinition(c, Files.readAllBytes(r.file.toPath())));
        } catch (Exception e) {
          System.out.println("[host] cannot read " + r.file + ": " + e);
        }
      }
    }
    if (definitions.isEmpty()) {
      return;
    }
    reloading = true;
    try {
      inst.redefineClasses(definitions.toArray(new ClassDefinition[0]));
      for (ClassDefinition d : definitions) {
        fireReloaded(d.getDefinitionClass());
      }
    } catch (Exception e) {
      System.out.println("[host] reload failed: " + e);
    } finally {
      reloading = false;
    }
  }

  private void fireReloaded(Class<?> c) {
    System.out.println("[host] reloaded " + c.getName());
    List<Object[]> calls = new ArrayList<Object[]>();
    for (ClassEventListener l : classListeners) {
      calls.add(new Object[] {c, l});
    }
    for (Object[] h : hierarchyListeners) {
      if (c.isAssignableFrom((Class<?>) h[0])) {
        calls.add(h);
      }
    }
    calls.sort(Comparator.comparingInt(call -> -((ClassEventListener) call[1]).priority()));
    for (Object[] call : calls) {
      try {
        ((ClassEventListener) call[1]).onClassEvent(ClassEventListener.TYPE_RELOADED, (Class<?>) call[0]);
      } catch (Throwable t) {
        System.out.println("[host] listener failed on " + c.getName() + ": " + t);
        t.printStackTrace(System.out);
      }
    }
  }
}

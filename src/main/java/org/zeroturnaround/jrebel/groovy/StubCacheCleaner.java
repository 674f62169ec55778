package org.zeroturnaround.jrebel.groovy;

import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class StubCacheCleaner extends ClassEventListenerAdapter {

  private final Logger log = LoggerFactory.getLogger("Groovy");
  private final Map<URI, ?> cache;
  /**
   * Maps a class name to every URI whose stub was registered under that name.
   */
  private final ConcurrentMap<String, Set<URI>> mapping = new ConcurrentHashMap<String, Set<URI>>();

  public StubCacheCleaner(Map<URI, ?> stubCache) {
    this.cache = stubCache;
    // The constructor registers the instance as a listener itself, so creating one is enough to
    // start eviction.
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));
  }

  public synchronized void registerStub(URI key, String name) {
    log.trace("Registered stub for resource {} with name {}", key, name);
    Set<URI> set = new HashSet<URI>();
    // putIfAbsent keeps the first set stored for a name, so later calls add to that set;
    // registering the same URI twice leaves one entry.
    Set<URI> existing = mapping.putIfAbsent(name, set);
    if (existing != null) {
      set = existing;
    }
    set.add(key);
  }

  public synchronized void onClassEvent(int eventType, Class<?> klass) throws Exception {
    if (eventType == TYPE_RELOADED) {
      String name = klass.getName();
      // The mapping is removed, so a class reloaded twice evicts only the stubs registered since
      // its previous reload; other event types are ignored.
      Set<URI> uris = mapping.remove(name);
      if (uris != null) {
        for (URI uri : uris) {
          log.trace("Removing cached stub from resource {} for class {}", uri, name);
          cache.remove(uri);
        }
      }
    }
  }

}

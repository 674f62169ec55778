/* Stand-in for the host's SDK: only the members that the Groovy plug-in calls. */
package org.zeroturnaround.javarebel.integration.support;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;

/** Keeps the processed bytes, keyed on the input bytes and on the caching policy. */
public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
  private final Map<List<Object>, byte[]> cache = new ConcurrentHashMap<List<Object>, byte[]>();

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    ClassPool cp = newClassPool(cl);
    List<Object> key = Arrays.<Object>asList(ByteBuffer.wrap(bytecode.clone()), getCachingPolicy(cp, cl));
    byte[] processed = cache.get(key);
    if (processed == null) {
      processed = process(cp, cl, bytecode);
      cache.put(key, processed);
    }
    return processed;
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags();
  }

  /** What, beside the input bytes, the processed bytes depend on. */
  public static class CachingPolicy {
    private final boolean[] flags;

    private CachingPolicy(boolean[] flags) {
      this.flags = flags;
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy(flags.clone());
    }

    public boolean equals(Object o) {
      return o instanceof CachingPolicy && Arrays.equals(flags, ((CachingPolicy) o).flags);
    }

    public int hashCode() {
      return Arrays.hashCode(flags);
    }
  }
}

/*
 * Registers the Groovy integration with the reloader. preinit attaches bytecode processors to
 * Groovy runtime classes, named by class name and resolved against this plugin's class loader, and
 * adds a reload listener that clears call-site caches. checkDependencies decides whether the
 * plugin applies, and the remaining methods return the metadata shown for it.
 */
package org.zeroturnaround.jrebel.groovy;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.ClassLoaderLocalUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.groovy.cbp.AsmDecompilerCBP;
import org.zeroturnaround.jrebel.groovy.cbp.CachedClassCBP;
import org.zeroturnaround.jrebel.groovy.cbp.CallSiteGeneratorCBP;
import org.zeroturnaround.jrebel.groovy.cbp.ClosureMetaClassCBP;
import org.zeroturnaround.jrebel.groovy.cbp.ExpandoMetaClassCBP;
import org.zeroturnaround.jrebel.groovy.cbp.GroovyClassCBP;
import org.zeroturnaround.jrebel.groovy.cbp.GroovyObjectCBP;
import org.zeroturnaround.jrebel.groovy.cbp.MetaClassImplCBP;
import org.zeroturnaround.jrebel.groovy.cbp.ProxyMetaClassCBP;

public class GroovyPlugin implements Plugin {

  public static final String PRODUCT_PREFIX = "Groovy";

  /**
   * Processors are registered in the order written here. GroovyObjectCBP registers itself through
   * its own static method, and GroovyClassCBP is added through the overload that takes no class
   * name.
   */
  public void preinit() {
    ClassLoader cl = GroovyPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(cl, "groovy.lang.MetaClassImpl", new MetaClassImplCBP());
    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.reflection.CachedClass", new CachedClassCBP());
    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.runtime.metaclass.ClosureMetaClass", new ClosureMetaClassCBP());
    integration.addIntegrationProcessor(cl, "groovy.lang.ExpandoMetaClass", new ExpandoMetaClassCBP());
    integration.addIntegrationProcessor(cl, "groovy.lang.ProxyMetaClass", new ProxyMetaClassCBP());
    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.runtime.callsite.CallSiteGenerator", new CallSiteGeneratorCBP());
    GroovyObjectCBP.register();
    integration.addIntegrationProcessor(new GroovyClassCBP());
    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.ast.decompiled.AsmDecompiler", new AsmDecompilerCBP());
    // The listener is bound to this plugin's class loader with ClassLoaderLocalUtil and wrapped
    // with WeakUtil.weakCEL before it is handed to the reloader.
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(ClassLoaderLocalUtil.bind(new GroovyClassEventListener(), cl)));
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // GroovyObject must be present, and FastArray must be found in at least one of the two
    // packages; either location satisfies the check.
    return crs.getClassResource("groovy.lang.GroovyObject") != null
            && (crs.getClassResource("org.codehaus.groovy.util.FastArray") != null
            || crs.getClassResource("org.codehaus.groovy.reflection.FastArray") != null
            );
  }

  public String getAuthor() {
    return null;
  }

  public String getDescription() {
    return "<li>Refreshes Groovy class metadata and call site cache on class change.</li>"
            + "<li>After reload, call site cache may be misaligned for obsolete methods on stack.</li>";
  }

  public String getId() {
    return "groovy_plugin";
  }

  public String getName() {
    return "Groovy Plugin";
  }

  public String getWebsite() {
    return null;
  }
}

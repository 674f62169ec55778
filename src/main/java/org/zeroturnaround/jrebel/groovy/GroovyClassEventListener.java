/*
 * Resets the static $callSiteArray field of each reloaded class that implements
 * groovy.lang.GroovyObject to null, so that class drops its cached call sites.
 */
package org.zeroturnaround.jrebel.groovy;

import java.lang.reflect.Field;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Clears the $callSiteArray field on class update events.
 */
public class GroovyClassEventListener implements ClassEventListener {

    /**
     * This is resolved once, when the listener class initializes; if GroovyObject cannot be
     * loaded, getGroovyObject throws and initialization fails.
     */
    private static final Class<?> groovyObject = getGroovyObject();

    private static Class<?> getGroovyObject() {
        try {
            return Class.forName("groovy.lang.GroovyObject");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onClassEvent(int eventType, Class<?> klass) {
        if (groovyObject != null && groovyObject.isAssignableFrom(klass)) {
            try {
                // Classes without this field, or whose field cannot be accessed, are left as they
                // are because those exceptions are swallowed.
                Field f = klass.getDeclaredField("$callSiteArray");
                f.setAccessible(true);
                f.set(null/* static */, null);
            } catch (NoSuchFieldException | IllegalAccessException | SecurityException ignore) {
            }
        }
    }

    @Override
    public int priority() {
        return 1001000;
    }
}

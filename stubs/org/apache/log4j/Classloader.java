/*
 * Stand-in for the outside class loader that CommonCode names, which is not available: a plain
 * class loader over the normal class path. It decodes nothing; the name and version are kept only
 * for messages.
 */
package org.apache.log4j;

public class Classloader extends ClassLoader {
    private final String applicationName;
    private final String version;

    public Classloader(String applicationName, String version) {
        super(Classloader.class.getClassLoader());
        this.applicationName = applicationName;
        this.version = version;
    }

    @Override
    public String toString() {
        return "Classloader {" + applicationName + " " + version + "}";
    }
}

/*
 * Asks the class loader for a resource and, when that resource comes from a jar, turns the jar's
 * URL into a local file path.
 */
package org.velreto.appedit;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * <p>Finds the archive, on the running program's class path, that holds a given entry.</p>
 */
public class Locater {

  /**
   * <p>Locate the .jar file that holds the entry <code>name</code>.</p>
   * @param name The '/' separated path of the entry, e.g.
   *        <code>org/velreto/appedit/AppExtract.class</code>.
   * @return The file path of the .jar file, or null when no .jar on the class path holds it.
   */
  public String locate(String name) throws IOException {
    URL url = getClass().getClassLoader().getResource(name);
    // A name that no loader knows, or a resource loaded from a class folder (a file URL rather
    // than a jar URL), both give null.
    if (url == null || !url.getProtocol().equals("jar")) return null;
    try {
      // Going through toURI lets File decode escapes such as %20, so a path with spaces comes out
      // as it is on disk.
      return new File(((JarURLConnection)url.openConnection()).getJarFileURL().toURI()).getPath();
    } catch (URISyntaxException usex) {
      throw new IOException(usex);
    }
  }
}

/*
 * Parses a bundle's Contents/Info.plist with DOM, finds a CFBundleExecutable key whose next
 * element is a string, and checks that a file of that name is in Contents/MacOS. Call verify
 * before getCFExecutable, which returns null until verify has found the name; the field holds it
 * between the two calls.
 */
package org.velreto.appedit;

import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Checks an application bundle: its <code>Contents/Info.plist</code> must name a
 * <code>CFBundleExecutable</code>, and that script must be a file in
 * <code>Contents/MacOS</code>.</p>
 */
public class AppEdit {

  // The .app bundle directory.
  private File bundle;
  // The name of the script, read from Info.plist by verify.
  private String cfexecutable = null;

  public AppEdit(File bundle) {
    this.bundle = bundle;
  }

  /**
   * <p>Read the bundle's Info.plist and check that the script it names is there. Each problem
   *    found is printed.</p>
   * @return true when the bundle is complete.
   */
  public boolean verify() {
    File contents = new File(bundle, "Contents");
    File plist = new File(contents, "Info.plist");
    NodeList keys;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // The DTD named by the DOCTYPE is never fetched.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // A missing or malformed Info.plist lands in the catch, so verify prints it and returns
      // false instead of throwing. getElementsByTagName lists key elements at every depth, nested
      // dicts included, in document order.
      keys = factory.newDocumentBuilder().parse(plist).getElementsByTagName("key");
    } catch (Exception ex) {
      System.out.println("AppEdit: cannot read "+plist+": "+ex.getMessage());
      return false;
    }
    // The loop stops at the first match whose value is a string element. A CFBundleExecutable key
    // followed by any other element is passed over, and the search goes on.
    for (int i = 0; i < keys.getLength() && cfexecutable == null; i++) {
      if (!keys.item(i).getTextContent().equals("CFBundleExecutable")) continue;
      // The value is the next element, past any whitespace between them.
      Node value = keys.item(i).getNextSibling();
      while (value != null && value.getNodeType() != Node.ELEMENT_NODE) {
        value = value.getNextSibling();
      }
      if (value != null && value.getNodeName().equals("string")) {
        cfexecutable = value.getTextContent();
      }
    }
    if (cfexecutable == null) {
      System.out.println("AppEdit: no CFBundleExecutable in "+plist);
      return false;
    }
    File script = new File(new File(contents, "MacOS"), cfexecutable);
    if (!script.isFile()) {
      System.out.println("AppEdit: no script "+script);
      return false;
    }
    return true;
  }

  /**
   * Get the name of the script, as read from Info.plist by verify.
   */
  public String getCFExecutable() {
    return cfexecutable;
  }
}

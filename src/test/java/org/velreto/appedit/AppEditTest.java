/*
 * Builds a small bundle in a temporary folder and checks that verify accepts it and reports the
 * script name. It then checks that verify refuses the bundle once the script, the key or
 * Info.plist is missing. AppInstallerIT also calls makeBundle and write to build its input tree.
 */
package org.velreto.appedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppEditTest {

  /**
   * Whitespace sits between the key and its string, so verify must skip text nodes to reach the
   * value.
   */
  static final String EXECUTABLE_KEY =
    "<key>CFBundleExecutable</key>\n  <string>fooapp.command</string>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes parent/FooApp.app: an Info.plist whose dict holds <code>dict</code>, and the script
   * Contents/MacOS/fooapp.command.
   */
  static File makeBundle(File parent, String dict) throws IOException {
    File bundle = new File(parent, "FooApp.app");
    // The DOCTYPE names an external DTD, so every verify in these tests also runs with the setting
    // that stops that DTD from being loaded.
    write(new File(bundle, "Contents/Info.plist"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
      "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "+
      "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"+
      "<plist version=\"1.0\">\n<dict>\n  <key>CFBundleName</key>\n  <string>FooApp</string>\n  "+
      dict+"\n</dict>\n</plist>\n");
    write(new File(bundle, "Contents/MacOS/fooapp.command"), "#!/bin/sh\necho Hello from FooApp\n");
    return bundle;
  }

  static void write(File f, String text) throws IOException {
    // Creates Contents, Contents/MacOS and any other missing parent folders before writing.
    f.getParentFile().mkdirs();
    FileWriter writer = new FileWriter(f);
    writer.write(text);
    writer.close();
  }

  @Test
  public void verifyReadsTheScriptNameAndRefusesIncompleteBundles() throws IOException {
    File bundle = makeBundle(tmp.newFolder("good"), EXECUTABLE_KEY);
    AppEdit editor = new AppEdit(bundle);
    assertTrue(editor.verify());
    assertEquals("fooapp.command", editor.getCFExecutable());

    new File(bundle, "Contents/MacOS/fooapp.command").delete();
    assertFalse("script missing", new AppEdit(bundle).verify());

    // An empty dict argument leaves only CFBundleName in the dict, so the file has no
    // CFBundleExecutable key.
    bundle = makeBundle(tmp.newFolder("nokey"), "");
    assertFalse("no CFBundleExecutable", new AppEdit(bundle).verify());

    // With Info.plist gone, the parse throws, and verify returns false from its catch.
    new File(bundle, "Contents/Info.plist").delete();
    assertFalse("no Info.plist", new AppEdit(bundle).verify());
  }
}

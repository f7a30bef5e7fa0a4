/*
 * Packs a bundle, a folder and a single file with AppInstaller, then checks the jar's manifest and
 * entries. A second test runs the jar in a new JVM and checks what it unpacks. The @Before method
 * rebuilds the input tree in the working directory before each test.
 */
package org.velreto.appedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarFile;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs after package, from target/it, with target/appedit.jar on the class path. The paths given
 * to AppInstaller are relative to that folder, as a user gives them.
 */
public class AppInstallerIT {

  /**
   * One argument that holds three paths joined by the platform's path separator (':' on Unix, ';'
   * on Windows). The second test splits it back into an array.
   */
  static final String PATHS = "FooApp.app"+File.pathSeparator+"lib"+File.pathSeparator+"README.txt";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void makeFiles() throws IOException {
    AppEditTest.makeBundle(new File("."), AppEditTest.EXECUTABLE_KEY);
    AppEditTest.write(new File("FooApp.app/Contents/Resources/foo.icns"), "icon");
    AppEditTest.write(new File("lib/one.txt"), "one");
    AppEditTest.write(new File(".", "README.txt"), "readme");
  }

  @Test
  public void mainPacksBundleFolderAndFile() throws IOException {
    // A jar left over from an earlier run would make the next check pass wrongly, so it is removed
    // first.
    new File("FooApp.jar").delete();
    AppInstaller.main(new String[] {"FooApp.app"+File.pathSeparator+"nothere.txt"});
    assertFalse("a missing path writes no jar", new File("FooApp.jar").exists());
    AppInstaller.main(new String[] {PATHS});
    JarFile jar = new JarFile("FooApp.jar");
    assertEquals("org.velreto.appedit.AppExtract",
      jar.getManifest().getMainAttributes().getValue("Main-Class"));
    String[] names = {"AppExtract.class", "AppInstaller.class", "FooApp.app/Contents/Info.plist",
      "FooApp.app/Contents/MacOS/fooapp.command", "FooApp.app/Contents/Resources/foo.icns",
      "lib/one.txt", "README.txt", "installer.ser"};
    for (int i = 0; i < names.length; i++) {
      // Every entry, class files and packed paths alike, is expected under the package folder.
      assertNotNull(names[i], jar.getEntry("org/velreto/appedit/"+names[i]));
    }
    jar.close();
  }

  @Test
  public void packedJarExtractsTreeAndMakesScriptExecutable() throws Exception {
    String jar = new File(tmp.newFolder(), "FooApp.jar").getPath();
    new AppInstaller(PATHS.split(File.pathSeparator)).jarapp(jar);
    File out = tmp.newFolder();
    // The child runs on the same Java installation as the test, inside an empty folder, so every
    // file found there came from the jar.
    Process extract = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-jar", jar).
      directory(out).redirectErrorStream(true).start();
    // The output is read to its end before waitFor, so the child cannot stall on a full pipe. The
    // same text is the message of the asserts that follow.
    String printed = new String(extract.getInputStream().readAllBytes());
    assertEquals(printed, 0, extract.waitFor());
    File script = new File(out, "FooApp.app/Contents/MacOS/fooapp.command");
    // Checks that the extracted script can be run, not only that it exists, and then that its
    // bytes match what makeBundle wrote.
    assertTrue(printed, script.canExecute());
    assertEquals("#!/bin/sh\necho Hello from FooApp\n", new String(Files.readAllBytes(script.toPath())));
    assertTrue(new File(out, "lib/one.txt").isFile());
    assertTrue(new File(out, "README.txt").isFile());
  }
}

package org.velreto.appedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs after package, from target/it, with target/appedit.jar on the class path. The paths given
 * to AppInstaller are relative to that folder, as a user gives them.
 */
public class AppInstallerIT {

  static final String PATHS = "FooApp.app"+File.pathSeparator+"lib"+File.pathSeparator+"README.txt";

  @Before
  public void makeFiles() throws IOException {
    AppEditTest.makeBundle(new File("."), AppEditTest.EXECUTABLE_KEY);
    AppEditTest.write(new File("FooApp.app/Contents/Resources/foo.icns"), "icon");
    AppEditTest.write(new File("lib/one.txt"), "one");
    AppEditTest.write(new File(".", "README.txt"), "readme");
  }

  @Test
  public void mainPacksBundleFolderAndFile() throws IOException {
    new File("FooApp.jar").delete();
    AppInstaller.main(new String[] {PATHS});
    JarFile jar = new JarFile("FooApp.jar");
    assertEquals("org.velreto.appedit.AppExtract",
      jar.getManifest().getMainAttributes().getValue("Main-Class"));
    String[] names = {"AppExtract.class", "AppInstaller.class", "Info.plist", "fooapp.command",
      "foo.icns", "one.txt", "README.txt", "installer.ser"};
    for (int i = 0; i < names.length; i++) {
      assertNotNull(names[i], jar.getEntry("org/velreto/appedit/"+names[i]));
    }
    jar.close();
  }
}

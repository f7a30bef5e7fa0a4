package org.velreto.appedit;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * <p>Packs an application bundle and other files into a .jar file. The paths to add are given
 * to main() as a path-separator delimited list. A <code>.app</code> bundle is verified before
 * the .jar is written, and its <code>CFBundleExecutable</code> is recorded so that the
 * extract code added to the .jar can set the script in <code>.app/Contents/MacOS</code>
 * as executable.</p>
 */
public class AppInstaller implements Serializable {

  private static final String fs = File.separator;
  /**
   * main splits the paths on this separator, which is ':' on Unix-like systems and ';' on Windows.
   */
  private static final String ps = System.getProperty("path.separator");
  // The path to the .app to install.
  private String APP_PACKAGE;
  // The path to the directory where the script to run on execution lives.
  private String EXECDIR = null;
  // The name of the executable, stored in CFBundleExecutable in the Info.plist file.
  // This is used by AppExtract to create and set the chmod permissions for the 
  // script to be run.
  private String cfexecutable = null;
  // The name of the .jar file to create.
  private String JAR = null;
  // A Vector containing the names of the files to be copied, relative to the extraction folder.
  private Vector extract_files = new Vector();
  // A Vector containing the pathnames of directories to add to the .jar file
  private transient Vector install_dirs = new Vector();
  // A Vector containing the pathnames of files to add to the .jar file.
  private transient Vector install_files = new Vector();
  // The relative path from the jarfile.
  private transient String relativePath;
  // Make my processing visible.
  private transient boolean verbose = false;
  // An output stream for storing files in the new .jar file
  private transient FileOutputStream fos = null;
  // An output stream filter for storing compressed files in the new .jar file
  private transient ZipOutputStream zos = null;
  // The byte buffer used for reading and writing files
  private transient byte[] buffer = new byte[2048];

  /**
   * Paths are handled in argument order. A path ending in .app is verified with AppEdit and
   * supplies the executable name.
   */
  public AppInstaller(String[] files) {
    for(int i = 0; i < files.length; i++) {
      // Remember the .app package.
      if (files[i].endsWith(".app")) {
        // The .app is recorded before the existence check; when there are several, the last one
        // wins.
        APP_PACKAGE = files[i];
      }

      // Don't process anything that doesn't exist.
      File install_file = new File(files[i]);
      if (!install_file.exists()) {
        System.out.println("AppInstaller: no file "+install_file+" exists");
        // A missing path stops processing, so later paths are not recorded and EXECDIR stays null.
        return;
      }

      // If this is the app package verify it before continuing.
      if (files[i].endsWith(".app")) {
        System.out.println("*** AppInstaller *** Verifying application bundle before updating jar");
        AppEdit editor = new AppEdit(new File(files[i]));
        // A bundle that fails verify stops processing here, just as a missing path does.
        if (!editor.verify()) {
          System.out.println("AppInstaller: "+APP_PACKAGE+
            " did not verify. Correct errors and try again");
          return;
        }
        // This is kept so that getExecutable can name the bundle's script after extraction.
        cfexecutable = editor.getCFExecutable();
      } 
        
      // Separate directories and files.
      if (install_file.isDirectory()) {
        // Directories are walked recursively by recurseDir; plain files are added directly by add.
        install_dirs.addElement(files[i]);
      } else {
        install_files.addElement(files[i]);
      }

    } // end of for loop.

    if (APP_PACKAGE != null) {
      // Ends with a separator so getExecutable only appends the name, e.g.
      // "FooApp.app/Contents/MacOS/fooapp.command".
      EXECDIR = new StringBuffer(APP_PACKAGE).append(fs).
        append("Contents").append(fs).
        append("MacOS").append(fs).toString();
    }
  }

  public static void main(String[] args) {

    Vector vpaths = new Vector();
    if (args.length == 0) {
      System.out.println("AppInstaller: missing path to application");
      return;
    }
    StringBuffer appbuf = new StringBuffer(args[0]);
    for (int i = 1; i < args.length; i++) appbuf.append(" ").append(args[i]);
    // Arguments are first rejoined with spaces, so a path the shell split is restored before
    // splitting on the path separator. For example, on Unix the arguments "My" and "App.app:lib"
    // give "My App.app" and "lib". Empty segments are skipped.
    StringTokenizer path_splitter = new StringTokenizer(appbuf.toString(), ps);
    while (path_splitter.hasMoreElements()) {
      vpaths.addElement(path_splitter.nextElement());
    }
    String[] paths = new String[vpaths.size()];
    for (int i = 0; i < paths.length; i++) {
      paths[i] = (String)vpaths.elementAt(i);
    }

    AppInstaller installer = new AppInstaller(paths);
    // The executable is unset when a path was missing, the bundle did not verify, or no .app was
    // given: no jar is written then.
    if (installer.APP_PACKAGE == null) {
      System.out.println("AppInstaller: missing path to application");
    }
    if (installer.getExecutable() == null) return;
    installer.jarapp();

  }

  /**
   * Get the directories that should be installed with this application structure.
   * @return An array of Strings with each index being a path to a directory.
   */
  public String[] getInstallDirs() {
    String[] dirs = new String[install_dirs.size()];
    for (int i = 0; i < dirs.length; i++) {
      dirs[i] = (String)install_dirs.elementAt(i);
    }
    return dirs;
  }

  /**
   * Get the files that should be installed with this application structure.
   * @return An array of Strings with each index being a path to a file.
   */
  public String[] getInstallFiles() {
    String[] files = new String[install_files.size()];
    for (int i = 0; i < files.length; i++) {
      files[i] = (String)install_files.elementAt(i);
    }
    return files;
  }

  /**
   * Get the files to extract from this .jar file.
   * @return An array of Strings with each index being a file to be extracted from the .jar file.
   */
  public String[] getExtractFiles() {
    String[] files = new String[extract_files.size()];
    for (int i = 0; i < files.length; i++) {
      files[i] = (String)extract_files.elementAt(i);
    }
    return files;
  }

  /**
   * Get the name of the executable. This is the name of the script (.command file) found in the
   * <code>app.dir/Contents/MacOS</code> directory. For example, if the application name is 
   * <code>FooApp.app</code> and the script to run is called <code>fooapp.command</code>
   * the name will be <code>FooApp.app/Contents/MacOS/fooapp.command</code>.
   */
  public String getExecutable() {
    if (EXECDIR == null) return null;
    return new StringBuffer(EXECDIR).
      append(cfexecutable).
      toString();
  }

  /**
   * <p>Prepare the installation by putting together the files contained in 
   *    <code>install_dirs</code> and <code>install_files</code> into a .jar file.</p>
   */
  public void jarapp() {
    // Derive the .jar name from the .app name.
    int extidx = APP_PACKAGE.lastIndexOf(".");
    // An .app must be among the constructor paths. "Foo.app" gives "Foo.jar"; with no dot, "Foo"
    // gives "Foo/.jar".
    if (extidx == -1) {
      JAR = new StringBuffer(APP_PACKAGE).append(fs).append(".jar").toString();
    } else {
      JAR = new StringBuffer(APP_PACKAGE.substring(0, extidx)).append(".jar").toString();
    }
    write();
  }

  /**
   * <p>Prepare the installation by putting together the files contained in 
   *    <code>install_dirs</code> and <code>install_files</code> into a .jar file.</p>
   * @param jarPath The path to the .jar file to create.
   */
  public void jarapp(String jarPath) {
    JAR = jarPath;
    write();
  }

  /**
   * <p>Prepare the installation by putting together the files contained in 
   *    <code>install_dirs</code> and <code>install_files</code> into a .jar file.</p>
   */
  private void write() {
    try {
      // Create the streams we need for writing this .jar file.
      fos = new FileOutputStream(JAR);
      zos = new ZipOutputStream(fos);
      addManifest();

      // Extract routine and all other needed classes.
      addExtractCode();

      // Add the shell script code.
      addScriptCode();

      // Add the directories to the jar file.
      String[] dirs = getInstallDirs();
      for (int i = 0; i < dirs.length; i++) {
        // Files below a packed folder are named from that folder's name down.
        relativePath = new StringBuffer(new File(dirs[i]).getName()).append(fs).toString();
        recurseDir(dirs[i], JAR);
      }
      // Add the files to the jar
      String[] files = getInstallFiles();
      for (int i = 0; i < files.length; i++) {
        // A file given directly has no directory, so it keeps its bare name.
        add(null, new File(files[i]));
      }

      // Add ourselves to the collection of classes in the jar.
      saveThis();

      // Clean up and go home.
      zos.flush();
      zos.close();
    } catch (IOException ioex) {
      ioex.printStackTrace();
      // Writing stopped part way, so the jar file is released here.
      try {
        if (fos != null) fos.close();
      } catch (IOException closex) {
        closex.printStackTrace();
      }
    }
  }

  /**
   * Add a manifest file to the new jar file.
   */
  private void addManifest() throws IOException {
    ZipEntry entry = new ZipEntry("META-INF/MANIFEST.MF");
    // Resolved against this class's package and copied byte for byte as the first entry, under the
    // standard manifest name.
    InputStream manifest = getClass().getResourceAsStream("protomanifest.mf");
    BufferedInputStream bis = new BufferedInputStream(manifest);
    zos.putNextEntry(entry);
    int rdcnt = 0;
    while (bis.available() > 0) {
      rdcnt = bis.read(buffer, 0, Math.min(bis.available(), buffer.length));
      zos.write(buffer, 0, rdcnt);
    }
    bis.close();
  }

  /**
   * Copy the AppExtract and AppInstaller classfiles, needed to extract this jar, from the
   * archive that contains AppExtract into the new jar.
   */
  private void addExtractCode() throws IOException {
    Locater locater = new Locater();
    // Locater gives the archive that holds AppExtract, and both classes are copied from it. This
    // way the class that reads installer.ser matches the one that wrote it.
    String classpath = locater.locate("org/velreto/appedit/AppExtract.class");
    ZipFile z = new ZipFile(classpath);
    copyEntry(z, "org/velreto/appedit/AppExtract.class");
    copyEntry(z, "org/velreto/appedit/AppInstaller.class");
    z.close();
  }

  /**
   * Copy a named entry from one stream to another.
   * @param z The <code>ZipFile</code> to read from for the given entry.
   * @param name The relative path to the entry to copy.
   */
  private void copyEntry(ZipFile z, String name) throws IOException {
    ZipEntry entry = z.getEntry(name);
    BufferedInputStream bis = new BufferedInputStream(z.getInputStream(entry));
    ZipEntry entryout = new ZipEntry(name);
    zos.putNextEntry(entryout);
    int rdcnt = 0;
    while (bis.available() > 0) {
      rdcnt = bis.read(buffer, 0, buffer.length);
      zos.write(buffer, 0, rdcnt);
    }
    bis.close();
  }

  /**
   * Add the shell script code to this newly created jar. Currently does nothing.
   */
  private void addScriptCode() {
  }

  /**
   * Add the files in the directory tree located by <code>dir</code> to the jar being written.
   * @param dir A path to a directory whose files are to be added.
   * @param zipfile The path to the <code>.jar</code> being written.
   */
  public void recurseDir(String dir, String zipfile) throws IOException {
    File d = new File(dir);
    if (!d.isDirectory()) {
      // install_dirs holds only paths for which isDirectory was true when the constructor ran.
      throw new IllegalStateException("AppInstaller: not a directory:  "+dir);
    }
    File f;
    String[] entries = d.list();
    for (int i = 0; i < entries.length; i++) {
      f = new File(d, entries[i]);
      if (f.isDirectory()) {
        // Save the relative path.
        relativePath = new StringBuffer().append(relativePath).
          append(entries[i]).append(fs).toString();
        // Now recurse down.
        recurseDir(f.getPath(), zipfile);
        // Modify the relative path.
        String tmpPath = relativePath.substring(0, relativePath.lastIndexOf(fs));
        // Drops the trailing separator, then the last directory name; for example, "a/b/" becomes
        // "a/b" and then "a/".
        relativePath = tmpPath.substring(0, tmpPath.lastIndexOf(fs) + 1);
      } else {
        add(d, f);
      }
    }
  }

  /**
   * Adds the file <code>f</code> to the <code>.jar</code> file under the package path and
   * records its name for extraction. A file found by recurseDir is named by its relative path,
   * so that extraction rebuilds the folder tree.
   * @param dir The directory containing the file, or null for a file given directly.
   * @param f The file to add.
   */
  public void add(File dir, File f) throws IOException {
    String name = (dir == null) ? f.getName() : relativePath + f.getName();
    BufferedInputStream bis = null;
    try {
      bis = new BufferedInputStream(new FileInputStream(f));
    } catch (Throwable tossed) {
      // A file that cannot be read is left out of the jar and of the names to extract.
      tossed.printStackTrace();
      return;
    }
    extract_files.addElement(name);
    // The file is stored under the package path so that AppExtract's relative resource lookup
    // finds it by the recorded name.
    ZipEntry entry = new ZipEntry(new StringBuffer("org/velreto/appedit/").
      append(name).toString());
    zos.putNextEntry(entry);
    int rdcnt = 0;
    while (bis.available() > 0) {
      rdcnt = bis.read(buffer, 0, buffer.length);
      zos.write(buffer, 0, rdcnt);
    }
    bis.close();
    zos.flush();
  }

  /**
   * <p>Store this object inside the jar so that its getter methods can be called
   * by the AppExtract code.</p>
   */
  public void saveThis() throws IOException {
    // serialize and store as installer.ser
    ZipEntry zipe = new ZipEntry("org/velreto/appedit/installer.ser");
    zos.putNextEntry(zipe);
    // This must be the last entry. Add fills extract_files while entries are written, so an
    // earlier save would miss names. Closing oos also closes zos, which finishes the archive.
    ObjectOutputStream oos = new ObjectOutputStream(zos);
    oos.writeObject(this);
    oos.close();
  }
}

package org.velreto.appedit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * <p>Extracts files from a .jar file, creating directories as necessary.</p>
 */
public class AppExtract {

  private byte[] buffer = new byte[2048];

  public static void main(String[] args) {
    (new AppExtract()).extract();
  }

  /**
   * <p>Extract files and set executable permissions.</p>
   */
  public void extract() {
    // installer.ser was created at jar time and contains a list of all the files contained 
    // in this .jar, plus other useful data like the name of the executable.
    AppInstaller installer = null;
    try {
      // The name resolves against this class's package, so this reads
      // org/velreto/appedit/installer.ser as written by AppInstaller.saveThis. Transient fields
      // come back null, so only the extract files and the executable are usable here.
      installer = (AppInstaller)new ObjectInputStream(getClass().getResourceAsStream("installer.ser")).readObject();
      String[] files = installer.getExtractFiles();
      // Extract the files from this jar.
      for (int i = 0; i < files.length; i++) {
        // Names are the paths that add stored under the package path, so each file is written
        // to that path below the current working directory.
        extractFile(files[i]);
      }
      // Set the executable (.command file) as executable
      String executable = installer.getExecutable();
      if (executable != null) setExecutable(executable);
      
    } catch (IOException ioex) {
      ioex.printStackTrace();
    } catch (ClassNotFoundException cnfe) {
      cnfe.printStackTrace();
    }
  }

  /**
   * <p>Extract a single file, creating any directories needed to make its path valid.</p>
   * @param path The pathname of the file to extract.
   */
  private void extractFile(String path) throws IOException {
    String origpath = path;
    // Resource names always use '/', so origpath is kept for the lookup and only the local file
    // path is converted.
    if (!File.separator.equals("/")) path = path.replace('/', File.separatorChar);
    System.out.println("extractFile: "+path);
    File file = new File(path);
    // Create the directory path to this file's parent.
    String parent = file.getParent();
    if (parent != null) new File(parent).mkdirs();
    // Now copy the file.
    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
    BufferedInputStream bis = new BufferedInputStream(getClass().getResourceAsStream(origpath));
    try {
      int rdcnt = 0;
      while (bis.available() > 0) {
        rdcnt = bis.read(buffer, 0, Math.min(bis.available(), buffer.length));
        bos.write(buffer, 0, rdcnt);
      }
    } finally {
      bis.close();
      bos.flush();
      bos.close();
    }
  }

  /**
   * <p>Determine if the <code>execpath</code> is executable.</p>
   * @param execpath The path to check. Assumes you know the pathnames are valid.
   */
  public boolean isExecutable(String execpath) {
    String[] rtargs = new String[] {"ls", "-al", execpath};
    String lsout = rtexec(rtargs);
    // the format of the returned buffer should be:
    // -rwxrwxr-x ...
    //     ^--- this is what we check.
    // Exec the command and look for the 4th char. If the 4th char is 'x', it's executable.
    // rtexec gives "-" when the command cannot be run.
    if (lsout.length() < 4) return false;
    String executable = lsout.substring(3,4);
    return (executable.equals("x")); // char position 3 is x, it's executable
  }

  /**
   * <p>Set the file designated by <code>executable</code> as an executable file.</p>
   * @param executable The pathname to make executable. Assumes you know the pathnames 
   *        are valid and have write access to them.
   */
  public void setExecutable(String executable) {
    // 555 gives owner, group and others read plus execute (4 + 1) and no write.
    String[] rtargs = new String[] {"chmod", "555", executable};
    rtexec(rtargs);
    if (!isExecutable(executable)) {
      System.out.println("AppExtract: Failed to set "+executable+" as executable");
    }
  }

  /**
   * <p>Exec the <code>args</code> and return a string buffer of the 
   *    combined stdout and stderr output.</p>
   */
  private String rtexec(String[] args) {
    try {
      StringBuffer execout = new StringBuffer();
      Process proc = Runtime.getRuntime().exec(args);
      proc.waitFor();
      InputStream inout = proc.getInputStream();
      InputStream inerr = proc.getErrorStream();
      byte[] buffer = new byte[256];
      int stderrLen = 0;
      int stdoutLen = 0;
      // Reads alternate until both streams return -1, so stderr and stdout chunks may interleave
      // in the result.
      do {
        stderrLen = inerr.read(buffer, 0, buffer.length);
        if (stderrLen > 0) execout.append(new String(buffer, 0, stderrLen));
        stdoutLen = inout.read(buffer, 0, buffer.length);
        if (stdoutLen > 0) execout.append(new String(buffer, 0, stdoutLen));
      } while (stderrLen >= 0 || stdoutLen >= 0);
      return execout.toString();
    } catch (Throwable tossed) {
      tossed.printStackTrace();
      return "-";
    }
  }

}

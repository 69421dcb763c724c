package mellatix.tango.config;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Lets a file chooser show folders and the files with one extension. */
class ExtensionFileFilter extends FileFilter {
  private String extension;
  private String description;

  ExtensionFileFilter(String extension, String description) {
    this.extension = extension;
    this.description = description;
  }

  public boolean accept(File f) {
    return f.isDirectory() || f.getName().toLowerCase().endsWith(extension);
  }

  public String getDescription() {
    return description;
  }
}

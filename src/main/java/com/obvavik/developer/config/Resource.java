package com.obvavik.developer.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputPrinter.FieldOption;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.serial.XMLOutputPrinter;

import java.io.File;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A class that represents a single resource.
 */
public final class Resource implements XMLWritable, UniversallyPrintable {

  /**
   * This file this resource is relating.
   */
  private final File _file;

  /**
   * Whether this resource may be edited; fixed at construction.
   */
  private final boolean _editable;

  /**
   * Derived from the file once in the constructor.
   */
  private final ResourceType type;

  /**
   * The path prefixes used to compute the location of a resource.
   */
  private static final String[] LOCATION_PREFIXES = {
    File.separatorChar + "WEB-INF",
    File.separatorChar + "weborganic",
    File.separatorChar + "woconfig"
  };

  /**
   * Creates a new resource for a file.
   *
   * @param file The file this resource is based on.
   * @param editable <code>true</code> for editable resources.
   *
   * @throws IllegalArgumentException If the file is <code>null</code>.
   */
  public Resource(File file, boolean editable) throws IllegalArgumentException {
    // Rejected early because every other method dereferences the file.
    if (file == null) throw new IllegalArgumentException("Cannot create a new resource with a null file!");
    this._file = file;
    this._editable = editable;
    this.type = ResourceType.getType(file);
  }

  /**
   * Returns the file for this resource.
   *
   * @return the file for this resource.
   */
  public File getFile() {
    return this._file;
  }

  /**
   * Returns <code>true</code> if this file can be edited
   *
   * @return the editable status of this resource.
   */
  public boolean isEditable() {
    return this._editable;
  }

  /**
   * @return the file type.
   */
  public ResourceType getType() {
    return this.type;
  }

  /**
   * Outputs this object as XML.
   *
   * @see org.obvavik.xmlwriter.XMLWritable#toXML(org.obvavik.xmlwriter.XMLWriter)
   */
  @Override
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  /**
   * Prints this object using the output printer.
   *
   * @see UniversallyPrintable#print(OutputPrinter)
   */
  @Override
  public void print(OutputPrinter out) {
    out.startObject("resource");
    out.field("exists", this._file.exists());
    out.field("editable", this._editable);
    // The location is omitted from the output when the file is outside the library.
    String location = toLocation(this._file);
    if (location != null) {
      out.field("location", location, FieldOption.XML_ELEMENT);
    }
    out.field("file", this._file.getName(), FieldOption.XML_ELEMENT);
    out.field("type", this.type.toString(), FieldOption.XML_ELEMENT);
    out.endObject();
  }

  /**
   * Returns the location of the resource in the library.
   *
   * @param f the file
   *
   * @return the location or <code>null</code> if the file is not in the library.
   */
  static String toLocation(File f) {
    // Uses the parent folder, so the location never includes the file name; a file without a
    // parent path would throw here.
    String path = f.getParentFile().getPath();
    // Prefixes are tried in order and the first found wins; the path is cut from that point and
    // separators become "/", e.g. "C:\app\WEB-INF\config" gives "/WEB-INF/config".
    for (String prefix : LOCATION_PREFIXES) {
      int x = path.indexOf(prefix);
      if (x >= 0)
        return path.substring(x).replace("\\", "/");
    }
    return null;
  }
}

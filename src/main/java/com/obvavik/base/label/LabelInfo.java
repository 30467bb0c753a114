package com.obvavik.base.label;

/**
 * A label defined in a label configuration: its name, what it means and the color it is shown in.
 */
public final class LabelInfo {

  private final String name;

  private final String description;

  /**
   * Color is the only field that can change; the loader sets it after construction from the color
   * attribute.
   */
  private String color;

  /**
   * @param name        The name of the label
   * @param description What it means, <code>null</code> if not said
   */
  public LabelInfo(String name, String description) {
    // The name should not be null, because LabelConfig.restrict compares it with equals.
    this.name = name;
    this.description = description;
  }

  /**
   * @return The name of the label
   */
  public String name() {
    return this.name;
  }

  /**
   * @return What it means, <code>null</code> if not said
   */
  public String description() {
    return this.description;
  }

  /**
   * @return The color it is shown in (such as "#ff0000"), <code>null</code> if none
   */
  public String color() {
    return this.color;
  }

  /**
   * @param color The color it is shown in, <code>null</code> for none
   */
  public void setColor(String color) {
    this.color = color;
  }

}

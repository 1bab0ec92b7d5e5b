/*
 * Three fixed int style ids, declared as compile-time constants.
 */
package app.ids;

public final class StyleIds {

  public static final int styleDefault = 2130968582;
  public static final int styleCompact = 2130968587;
  public static final int styleWide = 2130968592;

}

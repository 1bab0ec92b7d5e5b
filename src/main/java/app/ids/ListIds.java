/*
 * Fixed int id tables of three entries each, plus constant indexes 0 and 1.
 */
package app.ids;

public final class ListIds {

  public static final int indexFirst = 0;
  public static final int indexSecond = 1;

  public static final int[] layoutIds = {2130903042, 2130903055, 2130903056};
  public static final int[] iconIds = {2130903041, 2130903043, 2130903060};

}

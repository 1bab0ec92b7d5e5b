/*
 * Collects the values of a class's public static final fields as strings; SkinLoader passes each
 * one to loadBitmap for preloading.
 */
package app.display;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ConstantReader {

 private static List<Field> getPublicStaticFinalFields(Class<?> clazz) {

  List<Field> fields = new ArrayList<Field>();

  // getFields returns only public fields, inherited ones included, so the isPublic test below
  // always passes.
  fields.addAll(Arrays.asList(clazz.getFields()));

  List<Field> constants = new ArrayList<Field>();

  for (Field field : fields) {
   int modifiers = field.getModifiers();
   if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers) && Modifier.isPublic(modifiers)) {
    constants.add(field);
   }
  }

  return constants;

 }

 public static List<String> readStringConstants(Class<?> clazz) {

  List<String> constants = new ArrayList<String>();

  for (Field field : getPublicStaticFinalFields(clazz)) {
   try {
    // A null receiver works because only static fields reach this call.
    Object value = field.get(null);
    constants.add((String) value);
   } catch (IllegalArgumentException e) {
   } catch (IllegalAccessException e) {
   }
  }

  return constants;

 }

}

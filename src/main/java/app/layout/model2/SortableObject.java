/*
 * A layout object that exposes its child elements, its layout editor and a refresh hook, with a
 * shared case-insensitive alphanumeric comparator for names.
 */
package app.layout.model2;

import app.collect.immutable.AlphanumericOrder;
import app.collect.immutable.ClearableHolder;

import java.util.Comparator;

public interface SortableObject extends LayoutObject {

  public static final Comparator<String> NAME_ORDER = AlphanumericOrder.INGORE_CASE;

  ClearableHolder<? extends SortableObject> getElements();
  
  LayoutEditor getLayoutEditor();
  
  void refresh();

}

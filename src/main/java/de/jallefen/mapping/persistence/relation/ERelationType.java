package de.jallefen.mapping.persistence.relation;

/**
 * Relation type enumeratation for describing a relation between two or more persistence objects.
 *
 */
public enum ERelationType {

  /**
   * One to one relation whrere a single parent can only have a single child element.
   */
  ONE_TO_ONE(false, false),

  /**
   * One to many relation where a single parent can have more child elements..
   */
  ONE_TO_MANY(false, true),
  /**
   * Many to one relation where a many parents can handle the same child element.
   */
  MANY_TO_ONE(true, false),
  /**
   * Many to many relation describes a relation where the relations can be done only by joined conditions.
   */
  MANY_TO_MANY(true, true),

  // --- application speciffic -------------------------------------------------------------------------------

  /**
   * Special relation type for extensible entities. It is similar to
   * {@link #ONE_TO_MANY ONE TO MANY}, the realon for declaration is relevant only for a speciffic application interface. Must be
   * handled equal to {@link #ONE_TO_MANY ONE TO MANY}.
   */
  EXTENSIBLE(false, true),;

  /**
   * Flags are fixed per constant, e.g. MANY_TO_ONE gives hasMultipleParents() true and
   * hasMultipleChilds() false.
   */
  private boolean mMultiParent = false;
  private boolean mMultiChild = false;

  private ERelationType(boolean pMultiParent, boolean pMultiChild) {
    mMultiParent = pMultiParent;
    mMultiChild = pMultiChild;
  }

  /**
   * Checks if the relation has multiple child elements on the current relation type.
   *
   * @return {@code true} if multiple child elements are possible, otherwise the relation is childs are limited to one.
   */
  public boolean hasMultipleChilds() {
    return mMultiChild;
  }

  /**
   * Checks if the relation has multiple parent elements on the current relation type.
   *
   * @return {@code true} if multiple parent elements are possible, otherwise the relation is parents are limited to one.
   */
  public boolean hasMultipleParents() {
    return mMultiParent;
  }

  @Override
  public String toString() {
    // Lower case output, e.g. ONE_TO_MANY prints "one_to_many"; valueOf needs the name() form, not
    // this string.
    return name().toLowerCase();
  }

  /**
   * Returns the default relation type.
   *
   * @return relation type {@link #ONE_TO_MANY ONE TO MANY}.
   */
  public static ERelationType getDefault() {
    // Used as the initial relation type of every FPersistenceRelation until setRelationType is
    // called.
    return ONE_TO_MANY;
  }
}

package de.jallefen.mapping.persistence.relation;

import de.jallefen.mapping.FMapping;
import de.jallefen.mapping.FMappingException;
import de.jallefen.mapping.FMappingField;
import de.jallefen.mapping.persistence.IPersistenceField;
import de.jallefen.mapping.persistence.data.FPersistenceRelationData;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.ICondition;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for relations between a parent and its children. The relation keeps a list of parent/child
 * field pairs, used for copying values and building query conditions.
 */
@SuppressWarnings("unchecked")
public abstract class FPersistenceRelation<F> {

  /**
   * Returns a relation based on the parent field type and the relation type.
   *
   * @param pMapping                the parent mapping
   */
  public static <F> FPersistenceRelation<F> createPersistenceRelation(FMapping<?> pMapping,
                                                                      FPersistenceRelationData<F> pPersistenceRelationData) throws FMappingException {

    String tFieldName = pPersistenceRelationData.getFieldName();

    // The cast is unchecked; a mismatch in F only surfaces when the field value is used.
    FMappingField<F> tMappingField = (FMappingField<F>) pMapping.getField(tFieldName);
    if (tMappingField == null) {
      throw new FMappingException(pMapping.getMappedClass(), "no mapping field for persistence relation " + tFieldName + " found");
    }

    // MANY_TO_ONE and MANY_TO_MANY have no implementation and end in the default branch with an
    // exception.
    switch (pPersistenceRelationData.getRelationType()) {
    case ONE_TO_ONE:
      return new FPersistenceOneToOneRelation<>(tMappingField);
    case ONE_TO_MANY:
      return new FPersistenceOneToManyRelation<>(tMappingField);
    case EXTENSIBLE:
      return new FPersistenceExtensibleRelation<>(pMapping, tMappingField);
    default:
      throw new FMappingException(pMapping.getMappedClass(), "relation type " + pPersistenceRelationData
        .getRelationType() + " not supported");
    }

  }

  // --- relation field --------------------------------------------

  protected class FPersistenceRelationField {

    IPersistenceField<?> mParentField = null;
    IPersistenceField<?> mChildField = null;

    public FPersistenceRelationField(IPersistenceField<?> pParentField, IPersistenceField<?> pChildField) {
      mParentField = pParentField;
      mChildField = pChildField;
    }

    /**
     * Copies the parent field value into the child field, e.g. a parent key into the matching
     * child column.
     */
    public void transferData(Object pParent, Object pChild) throws FMappingException {
      mChildField.set(pChild, mParentField.get(pParent));
    }

    public IPersistenceField<?> getParentPersistenceField() {
      return mParentField;
    }

    public IPersistenceField<?> getChildPersistenceField() {
      return mChildField;
    }

  }
  // ---------------------------------------------------------------

  private ERelationType                          mRelationType            = ERelationType.getDefault();
  private FMappingField<F>                       mMappingField            = null;
  /**
   * False means mandatory, i.e. at least one child element is expected.
   */
  private boolean                                mOptional                = false;
  private final List<FPersistenceRelationField> mPersistenceRelationFields = new ArrayList<>();

  protected FPersistenceRelation(FMappingField<F> pMappingField) {
    mMappingField = pMappingField;
  }

  /**
   * A factory method's return type takes precedence over the declared field type.
   */
  protected Class<?> getFieldType(FMappingField<F> pMappingField) {
    if (pMappingField.getFactoryMethod() != null) {
      return pMappingField.getFactoryMethod().getReturnType();
    }
    return pMappingField.getType();
  }

  /**
   * Returns the {@link FMapping} for the childs of this relation. For a many to many relation it is the generic type.
   *
   * @return the child mapping
   */
  public abstract FMapping<?> getChildMapping() throws FMappingException;

  /**
   * Returns the data type of the childs of this relation.
   *
   * @return the child type
   */
  public abstract Class<?> getChildType() throws FMappingException;

  protected void addRelationField(FPersistenceRelationField tPersistenceRelationField) {
    mPersistenceRelationFields.add(tPersistenceRelationField);
  }

  public void addRelationField(IPersistenceField<?> tParentPersistenceField, IPersistenceField<?> tChildPersistenceField) {
    addRelationField(new FPersistenceRelationField(tParentPersistenceField, tChildPersistenceField));
  }

  /**
   * Applies all field pairs in the order they were added; with no pairs the child is left
   * unchanged.
   */
  public void transferData(Object pParent, Object pChild) throws FMappingException {
    for (FPersistenceRelationField tRelationField : mPersistenceRelationFields) {
      tRelationField.transferData(pParent, pChild);
    }
  }

  public abstract <C> void setChildsToParent(Object pParent, List<C> pChilds) throws FMappingException;

  /**
   * Adds one column equality per field pair to pCondition and returns the same object. With no
   * pairs it comes back unchanged. Both sides use qualified names so parent and child tables can
   * be joined.
   */
  public final ICondition getJoinCondition(EQueryType pQueryType, ICondition pCondition) throws FMappingException {
    try {
      for (FPersistenceRelationField tPersistenceRelationField : mPersistenceRelationFields) {
        pCondition.equalsField(tPersistenceRelationField
          .getParentPersistenceField()
          .getQualifiedColumnName(pQueryType), tPersistenceRelationField
            .getChildPersistenceField()
            .getQualifiedColumnName(pQueryType));
      }
      return pCondition;
    } catch (FPersistenceException tException) {
      throw new FMappingException(mMappingField.getType(), "failed to create relation condition", tException);
    }
  }

  /**
   * Restricts child rows to those whose columns equal the values read from pObject, which must be
   * a parent instance. Child columns are unqualified here, unlike in getJoinCondition.
   */
  public final ICondition getRelationCondition(ICondition pCondition, Object pObject) throws FMappingException {
    try {
      for (FPersistenceRelationField tPersistenceRelationField : mPersistenceRelationFields) {
        pCondition.equals(tPersistenceRelationField.getChildPersistenceField().getColumnName(), tPersistenceRelationField
          .getParentPersistenceField()
          .get(pObject));
      }
      return pCondition;
    } catch (FPersistenceException tException) {
      throw new FMappingException(mMappingField.getType(), "failed to create relation condition", tException);
    }
  }

  // --- getter / setter --------------------------------------------

  /**
   * Returns the relation type of the mapping field. The relation type defines the type how the actual objects are related using
   * the attached persistence data.
   *
   * @return the relation type of the relation
   */
  public final ERelationType getRelationType() {
    return mRelationType;
  }

  /**
   * @param pRelationType the relation type to set
   */
  public final void setRelationType(ERelationType pRelationType) {
    mRelationType = pRelationType;
  }

  /**
   * Returns the name of the relation attribute.
   *
   * @return the attribute name
   */
  public final String getName() {
    return mMappingField.getName();
  }
  /**
   * @return the mMappingField
   */
  public final FMappingField<F> getMappingField() {
    return mMappingField;
  }

  /**
   * Checks if the relation is optional or mandatory. A mandatory relation must have atleast a single child element
   *
   * @return boolean relation
   */
  public final boolean isOptional() {
    return mOptional;
  }

  /**
   * @param pOptional the optional to set
   */
  public final void setOptional(boolean pOptional) {
    mOptional = pOptional;
  }

}

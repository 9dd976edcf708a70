/*
 * Links a class to its extensible child mapping as a one-to-many relation. The constructor fetches
 * that child mapping from the FMappingManager singleton and prefixes its table with the extended
 * class's table. getChildMapping returns this mapping instead of one looked up from the field's
 * component type.
 */
package de.jallefen.mapping.persistence.relation;

import de.jallefen.mapping.FMapping;
import de.jallefen.mapping.FMappingException;
import de.jallefen.mapping.FMappingField;
import de.jallefen.mapping.FMappingManager;
import de.jallefen.mapping.persistence.FPersistenceMapping;
import de.jallefen.mapping.persistence.IPersistenceField;

public class FPersistenceExtensibleRelation<F> extends FPersistenceOneToManyRelation<F> {

  /**
   * Holds the same mapping object whose table was renamed in the constructor, so getChildMapping
   * hands out the renamed one.
   */
  private final FMapping<?> mExtensibleMapping;

  private class FPersistenceExtensibleRelationField extends FPersistenceRelationField {

    public FPersistenceExtensibleRelationField(IPersistenceField<?> pParentField, IPersistenceField<?> pChildField) {
      super(pParentField, pChildField);
    }

    @Override
    public void transferData(Object pParent, Object pChild) throws FMappingException {
      mChildField.set(pChild, mParentField.get(pParent));
    }
  }

  protected FPersistenceExtensibleRelation(FMapping<?> pExtendedClassMapping, FMappingField<F> pMappingField) throws FMappingException {
    super(pMappingField);

    // table override --------------------------------

    FPersistenceMapping<?> tExtendedClassPersistenceMapping = pExtendedClassMapping.getPersistenceMapping();

    mExtensibleMapping = FMappingManager.getInstance().getExtensibleMapping(pExtendedClassMapping.getMappedClass());
    FPersistenceMapping<?> tExtensiblePersistenceMapping = mExtensibleMapping.getPersistenceMapping();
    // Concatenates the table names; an extended table order and an extensible table _attr give
    // order_attr.
    tExtensiblePersistenceMapping.setTable(tExtendedClassPersistenceMapping.getTable() + tExtensiblePersistenceMapping.getTable());
  }

  @Override
  public void addRelationField(IPersistenceField<?> tParentPersistenceField, IPersistenceField<?> tChildPersistenceField) {
    addRelationField(new FPersistenceExtensibleRelationField(tParentPersistenceField, tChildPersistenceField));
  }

  @Override
  public FMapping<?> getChildMapping() throws FMappingException {
    return mExtensibleMapping;
  }

}

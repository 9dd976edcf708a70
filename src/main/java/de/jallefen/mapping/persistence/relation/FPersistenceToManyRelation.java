/*
 * Shared base for relations whose field holds many children as an array or a Collection. The
 * constructor rejects abstract field types and works out the child type, which getChildMapping
 * resolves through FMappingManager. setChildsToParent writes loaded children back into the parent
 * field, and getIterator reads them out again.
 */
package de.jallefen.mapping.persistence.relation;

import de.jallefen.mapping.FMapping;
import de.jallefen.mapping.FMappingException;
import de.jallefen.mapping.FMappingField;
import de.jallefen.mapping.FMappingManager;
import de.jallefen.mapping.FMappingSupport;
import de.jallefen.mapping.persistence.relation.iterator.FRelationArrayIterator;
import de.jallefen.mapping.persistence.relation.iterator.FRelationCollectionIterator;
import de.jallefen.mapping.persistence.relation.iterator.IRelationIterator;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;

public abstract class FPersistenceToManyRelation<F> extends FPersistenceRelation<F> {

  protected Class<?>  mChildType   = null;

  protected FPersistenceToManyRelation(FMappingField<F> pMappingField) throws FMappingException {
    super(pMappingField);

    // Interfaces count as abstract here, so a field typed as List or Collection is rejected; the
    // field needs a concrete type that can be instantiated.
    if (Modifier.isAbstract(pMappingField.getType().getModifiers())) {
      throw new FMappingException(pMappingField.getType(), "class of relation base type is abstract");
    }

    mChildType = FMappingSupport.getEnumerationComponentType(pMappingField);
    if (mChildType == null) {
      throw new FMappingException(pMappingField.getType(), "can not determine component type");
    }
  }

  @Override
  public FMapping<?> getChildMapping() throws FMappingException {
    return FMappingManager.getInstance().getMapping(mChildType);
  }

  @Override
  public Class<?> getChildType() throws FMappingException {
    return mChildType;
  }

  @Override
  public <C> void setChildsToParent(Object pParent, List<C> pChilds) throws FMappingException {

    FMappingField<?> tMappingField = getMappingField();

    // An empty list fails a mandatory relation, while for an optional one the parent field keeps
    // its current value.
    if (!isOptional() && pChilds.isEmpty()) {
      // a mandatory relation needs at least one child
      throw new FMappingException(tMappingField.getType(), "no child elements for non optional relattion");
    } else if (pChilds.isEmpty()) {
      // ignore setting empty collection
      return;
    }

    if (tMappingField.getType().isArray()) {
      // The array is created with the field's own component type so it can be assigned; three
      // children for a String[] field give a new String[3].
      getMappingField().invokeSet(pParent, pChilds.toArray((Object[]) Array.newInstance(tMappingField.getType().getComponentType(), pChilds.size())));
    } else if (Collection.class.isAssignableFrom(tMappingField.getType())) {
      try {
        // the collection type is created by its no-argument constructor
        Object tColObject = tMappingField.getType().newInstance();
        @SuppressWarnings("unchecked")
        Collection<C> tCollection = (Collection<C>) tColObject;
        // addAll copies the children in list order into the new collection before it is set on the
        // parent.
        tCollection.addAll(pChilds);
        tMappingField.invokeSet(pParent, tCollection);
      } catch (Exception tException) {
        tException.printStackTrace();
      }

    }

  }

  public IRelationIterator<?> getIterator(Object pObject) throws FMappingException {

    Object tObject = getMappingField().invokeGet(pObject);
    // A null field value yields an empty iterator, so callers can loop without checking for null.
    if (tObject == null) {
      return new FRelationArrayIterator<>(new Object[0]);
    }
    if (tObject.getClass().isArray()) {
      return new FRelationArrayIterator<>(((Object[]) getMappingField().invokeGet(pObject)));
    } else if (tObject instanceof Collection) {
      return FRelationCollectionIterator.createIterator((Collection<?>) tObject);
    }
    // Field values that are neither arrays nor collections cannot be iterated and raise an
    // exception.
    throw new FMappingException(getMappingField().getType(), "failed to create iterator");
  }
}

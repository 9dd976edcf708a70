/*
 * Builds persistence mapping data for a mapped class from its annotations. read walks up the class
 * hierarchy to the nearest class carrying APersistable. It copies that class's table, optional
 * select table and optional factory method into a new FPersistenceData. readFields then turns each
 * mapped field's annotations into relation data or column data. readFields reads the persistence
 * data back from pMappingData rather than using the object read just built, so fields are added to
 * whatever persistence data pMappingData holds at that point.
 */
package de.jallefen.mapping.persistence.reader;

import de.jallefen.mapping.FMappingException;
import de.jallefen.mapping.base.data.FMappingData;
import de.jallefen.mapping.base.data.FMappingFieldData;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableExtensibleAttribute;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.mapping.persistence.annotations.APersistableKey;
import de.jallefen.mapping.persistence.annotations.APersistableRelation;
import de.jallefen.mapping.persistence.data.FPersistenceData;
import de.jallefen.mapping.persistence.data.FPersistenceFieldData;
import de.jallefen.mapping.persistence.data.FPersistenceKeyFieldData;
import de.jallefen.mapping.persistence.data.FPersistenceRelationData;
import de.jallefen.mapping.persistence.relation.ERelationType;

import java.lang.reflect.Field;
import java.util.List;

public class FPersistenceAnnotationReader<T> extends FPersistenceReader<T> {

  /**
   * Returns true when the class or any superclass carries APersistable. The recursion ends at
   * Object, whose superclass is null. An interface also has a null superclass, so only the
   * interface itself is checked.
   */
  public static boolean isReadable(Class<?> pClass) {
    // Class       ....
    if (pClass.isAnnotationPresent(APersistable.class)) {
      return true;
    }
    // Superclass  ....
    if (pClass.getSuperclass() != null) {
      return isReadable(pClass.getSuperclass());
    }

    return false;
  }

  /**
   * Uses the same upward search as isReadable but returns the first annotated class found, nearest
   * to the given class, or null when there is none; for example, if B extends A and only A is
   * annotated, passing B returns A.
   */
  @Override
  public Class<? super T> getPersistenceClass(Class<? super T> pClass) {
    // Class       ....
    if (pClass.isAnnotationPresent(APersistable.class)) {
      return pClass;
    }
    // Superclass  ....
    if (pClass.getSuperclass() != null) {
      return getPersistenceClass(pClass.getSuperclass());
    }

    return null;
  }

  @Override
  public FPersistenceData<T> read(FMappingData<T> pMappingData) throws FMappingException {

    // A null result means the class is not persistent, and read then returns null instead of
    // throwing, so callers must handle a null result.
    Class<? super T> tPersistenceClass = getPersistenceClass(pMappingData.getMappedClass());
    if (tPersistenceClass == null) {
      return null;
    }

    sLogger.debug("persistence mapping is based on {}", tPersistenceClass.getName());
    FPersistenceData<T> tPersistenceMappingData = new FPersistenceData<>(pMappingData, tPersistenceClass);

    // check for annotation ...
    APersistable tPersistable = tPersistenceClass.getAnnotation(APersistable.class);
    if (tPersistable == null) {
      throw new FMappingException(tPersistenceClass, "annotation [APersistable] not found");
    }

    // persistence ...
    String tTable = tPersistable.Table();
    // An empty Table value stops the read, since the persistence data always needs a table name.
    if (tTable == null || tTable.length() == 0) {
      throw new FMappingException(tPersistenceClass, "annotation [APersistable]: table is null or empty");
    } else {
      sLogger.trace("persistence table: {}", tTable);
      tPersistenceMappingData.setTable(tTable);

      // persistence data for query calls ...
      String tSelectTable = tPersistable.SelectTable();
      // SelectTable and FactoryMethod are optional, and empty strings leave those values unset in
      // the persistence data.
      if (tSelectTable != null && !tSelectTable.isEmpty()) {
        sLogger.trace("persistence select table:");
        tPersistenceMappingData.setSelectTable(tSelectTable);
      }

      // persistence data for object factory ----
      String tFactoryMethod = tPersistable.FactoryMethod();
      if (tFactoryMethod != null && !tFactoryMethod.isEmpty()) {
        sLogger.trace("persistence factory method:");
        tPersistenceMappingData.setFactoryMethod(tFactoryMethod);
      }

      sLogger.trace("reading persistence fields ...");
      // Fields are read only after the table data has been set, and the data object built above is
      // what the caller gets back.
      readFields(pMappingData);

      return tPersistenceMappingData;
    }
  }

  private void readFields(FMappingData<T> pMappingData) throws FMappingException {

    FPersistenceData<T> tPersistenceData = pMappingData.getPersistenceData();
    Class<?> tPersistenceClass = tPersistenceData.getPersistenceClass();

    // --- Process Fields ---------------------------------------------------
    List<FMappingFieldData<?>> tFieldList = pMappingData.getFieldData();

    for (FMappingFieldData<?> tFieldData : tFieldList) {

      // Keeps fields declared by the persistence class itself or by one of its superclasses; for
      // an annotated A with a subclass B, a field declared in B fails isAssignableFrom(A) and is
      // skipped.
      Field tField = tFieldData.getField();
      // process only fields that are defined by the persistence-annotated class
      // ignore eventually overridden fields by subclasses
      if (!tField.getDeclaringClass().isAssignableFrom(tPersistenceClass))
        continue;

      // An extensible attribute is stored as an optional EXTENSIBLE relation, so an empty child
      // list is not an error later on. The relation check below is a separate if, so the same
      // field is still examined for relation or plain field annotations.
      if (tField.isAnnotationPresent(APersistableExtensibleAttribute.class)) {
        sLogger.trace("    reading persistence data for extensible attribute field: {}", tFieldData.getName());

        // Relations need object types, so a primitive field such as int cannot hold children and
        // aborts the whole read.
        if (tFieldData.getType().isPrimitive()) {
          throw new FMappingException(tPersistenceClass, "primitive datatypes are not allowed as childs");
        }

        FPersistenceRelationData<?> tPersistenceRelationData = FPersistenceRelationData.createPersistenceRelationData(tFieldData);
        sLogger.trace("        related data type: {}", tPersistenceRelationData.getFieldType().getName());
        tPersistenceRelationData.setRelationType(ERelationType.EXTENSIBLE);
        tPersistenceRelationData.setOptional(true);

        tPersistenceData.addPersistenceRelationData(tPersistenceRelationData);

      }

      if (tField.isAnnotationPresent(APersistableRelation.class)) {

        sLogger.trace("    reading persistence data for relation field: {}", tFieldData.getName());
        // check if relation or simple datatype field
        // definition as relation is only allowed for non primitive types,
        if (tFieldData.getType().isPrimitive()) {
          throw new FMappingException(tPersistenceClass, "primitive datatypes are not allowed as childs");
        }

        FPersistenceRelationData<?> tPersistenceRelationData = FPersistenceRelationData.createPersistenceRelationData(tFieldData);
        sLogger.trace("        related data type: {}", tPersistenceRelationData.getFieldType().getName());

        APersistableRelation tRelationAnnotation = tField.getAnnotation(APersistableRelation.class);

        // The relation type and the optional flag are taken directly from the annotation.
        tPersistenceRelationData.setRelationType(tRelationAnnotation.RelationType());
        sLogger.trace("        relation mode: {}", tPersistenceRelationData.getRelationType());

        String tRelatedTo = tRelationAnnotation.RelatedTo();
        // An empty RelatedTo leaves the related field unset, which is logged as a relation to the
        // primary key.
        if (tRelatedTo != null && !tRelatedTo.equals("")) {
          // field of related object
          tPersistenceRelationData.setRelatedTo(tRelatedTo);
          sLogger.trace("        related to: {}", tPersistenceRelationData.getRelatedTo());
        } else {
          sLogger.trace("        related to primary key");
        }

        tPersistenceRelationData.setOptional(tRelationAnnotation.Optional());
        tPersistenceData.addPersistenceRelationData(tPersistenceRelationData);

        sLogger.trace("        optional relation: {}", tPersistenceRelationData.isOptional());

      } else {

        // A plain column needs APersistableField. APersistableKey without it is an error, and a
        // field with neither annotation is skipped.
        boolean tIsField = tField.isAnnotationPresent(APersistableField.class);
        boolean tIsKey = tField.isAnnotationPresent(APersistableKey.class);
        if (tIsKey && !tIsField) {
          throw new FMappingException(tPersistenceClass, "key annotated field must have a field annotation");
        }
        if (!tIsField) {
          continue;
        }
        sLogger.trace("    reading persistence data for field: {}", tFieldData.getName());

        FPersistenceFieldData tPersistenceFieldData = null;
        // Key fields use the key subclass so that the key mode from the annotation is kept
        // alongside the usual column data.
        if (tIsKey) {
          FPersistenceKeyFieldData tPersistenceKeyFieldData = new FPersistenceKeyFieldData();
          APersistableKey tKeyAnnotation = tField.getAnnotation(APersistableKey.class);
          tPersistenceKeyFieldData.setKeyMode(tKeyAnnotation.KeyMode());
          tPersistenceFieldData = tPersistenceKeyFieldData;
          sLogger.trace("        field is key, key mode: {}", tPersistenceKeyFieldData.getKeyMode());
        } else {
          tPersistenceFieldData = new FPersistenceFieldData();
        }

        APersistableField tFieldAnnotation = tField.getAnnotation(APersistableField.class);

        tPersistenceFieldData.setFieldName(tFieldData.getName());
        String tColumn = tFieldAnnotation.Column();
        // Without a Column value the field name becomes the column name; a field named price with
        // an empty Column maps to column price.
        if (tColumn == null || tColumn.length() == 0) {
          tColumn = tFieldData.getName();
        }
        tPersistenceFieldData.setColumn(tColumn);
        sLogger.trace("         column name: {}", tPersistenceFieldData.getColumn());

        // SelectOnly is copied as it stands; here the flag is only logged.
        tPersistenceFieldData.setSelectOnly(tFieldAnnotation.SelectOnly());
        if (tPersistenceFieldData.isSelectOnly()) {
          sLogger.trace("         column is select only", tPersistenceFieldData.getColumn());
        }
        tPersistenceData.addPersistenceFieldData(tPersistenceFieldData);
      }
    }
  }

}

/*
 * Builds the persistence mapping for one mapped class from its collected persistence data. It
 * creates the FPersistenceMapping, sets its tables and optional factory method, then turns each
 * field description into a key or ordinary persistence field bound to the matching mapping field.
 * Afterwards it builds each relation, which requires the child class's persistence mapping to
 * exist already. Parent and child fields are paired through the extensible key mechanism, an
 * explicit RelatedTo list, or the parent's key fields matched by column name. Any inconsistency is
 * reported as an FMappingException naming the class.
 */
package de.jallefen.mapping.persistence.mapper;

import de.jallefen.mapping.FMapper;
import de.jallefen.mapping.FMapping;
import de.jallefen.mapping.FMappingException;
import de.jallefen.mapping.FMappingField;
import de.jallefen.mapping.base.data.FMappingData;
import de.jallefen.mapping.persistence.EKeyMode;
import de.jallefen.mapping.persistence.FPersistenceExtensibleKeyField;
import de.jallefen.mapping.persistence.FPersistenceField;
import de.jallefen.mapping.persistence.FPersistenceKeyField;
import de.jallefen.mapping.persistence.FPersistenceMapping;
import de.jallefen.mapping.persistence.IPersistenceField;
import de.jallefen.mapping.persistence.IPersistenceKeyField;
import de.jallefen.mapping.persistence.data.FPersistenceData;
import de.jallefen.mapping.persistence.data.FPersistenceFieldData;
import de.jallefen.mapping.persistence.data.FPersistenceKeyFieldData;
import de.jallefen.mapping.persistence.data.FPersistenceRelationData;
import de.jallefen.mapping.persistence.relation.ERelationType;
import de.jallefen.mapping.persistence.relation.FPersistenceRelation;

import java.lang.reflect.Method;

public class FPersistenceMapper extends FMapper {

    // -----------------------------------------------------------------------------------------------------------------

    @Override
    protected <T> void map(FMapping<T> pMapping, FMappingData<T> pMappingData) throws FMappingException {
        // persistence data
        FPersistenceData<T> tPersistenceData = pMappingData.getPersistenceData();

        // The constructor attaches the new persistence mapping to pMapping, so it can be reached
        // from there even if a later step throws.
        FPersistenceMapping<T> tPersistenceMapping = new FPersistenceMapping<>(pMapping);

        // At this point no field exists yet, so these calls only store the names; fields receive
        // the tables when they are created below.
        tPersistenceMapping.setTable(tPersistenceData.getTable());
        tPersistenceMapping.setSelectTable(tPersistenceData.getSelectTable());

        // optional static factory method, must return the mapped class
        if (tPersistenceData.getFactoryMethod() != null) {
            try {
                // getMethod finds only public methods, here ones without parameters, including
                // inherited ones.
                Method tFactoryMethod = pMapping.getMappedClass().getMethod(tPersistenceData.getFactoryMethod());

                // The declared return type must be the mapped class or one of its supertypes; e.g.
                // Object passes, while an unrelated type is rejected.
                if (!tFactoryMethod.getReturnType().isAssignableFrom(pMapping.getMappedClass())) {
                    throw new FMappingException(pMapping.getMappedClass(), "factory method [" + tPersistenceData.getFactoryMethod()
                            + "] has the wrong return type");
                }

                tPersistenceMapping.setFactoryMethod(tFactoryMethod);
            }
            catch (SecurityException tException) {
                throw new FMappingException(pMapping.getMappedClass(), "factory method [" + tPersistenceData.getFactoryMethod()
                        + "] not accessable");
            }
            catch (NoSuchMethodException tException) {
                throw new FMappingException(pMapping.getMappedClass(), "factory method [" + tPersistenceData.getFactoryMethod()
                        + "] not found");
            }
        }

        sLogger.trace("mapping persistence data");

        // create fields
        for (FPersistenceFieldData tPersistenceFieldData : tPersistenceData.getPersistenceFieldData()) {
            // Each persistence field must name a field known to the general mapping, otherwise
            // mapping fails.
            String tFieldName = tPersistenceFieldData.getFieldName();

            FMappingField<?> tMappingField = pMapping.getField(tFieldName);

            if (tMappingField == null) {
                throw new FMappingException(pMapping.getMappedClass(), "no mapping field for persistence field " + tFieldName + " found");
            }

            FPersistenceField<?> tPersistenceField = null;

            if (tPersistenceFieldData.isKey()) {
                sLogger.trace("    creating persistence key field: {}", tFieldName);
                FPersistenceKeyField<?> tPersistenceKeyField = FPersistenceKeyField.createPersistenceKeyField(
                        tPersistenceData.getTable(), tPersistenceData.getSelectTable(),
                        tMappingField);

                // A key description must be a FPersistenceKeyFieldData; any other type fails here
                // with a ClassCastException.
                FPersistenceKeyFieldData tPersistenceKeyFieldData = (FPersistenceKeyFieldData) tPersistenceFieldData;

                // A single AUTO key is enough to mark the whole mapping as having an auto key.
                if (tPersistenceKeyFieldData.getKeyMode() == EKeyMode.AUTO) {
                    tPersistenceMapping.setAutoKey(true);
                }

                tPersistenceKeyField.setKeyMode(tPersistenceKeyFieldData.getKeyMode());
                tPersistenceKeyField.setColumnName(tPersistenceFieldData.getColumn());

                // Registered in the key map here and in the field map below, so key fields also
                // take part in the select, insert and update lists; a repeated column name throws
                // in either call.
                tPersistenceMapping.addKeyField(tPersistenceKeyField);

                tPersistenceField = tPersistenceKeyField;
            }
            else {
                sLogger.trace("    creating persistence field: {}", tFieldName);
                tPersistenceField = FPersistenceField.createPersistenceField(tPersistenceData.getTable(),
                        tPersistenceData.getSelectTable(), tMappingField);

                tPersistenceField.setColumnName(tPersistenceFieldData.getColumn());
                // Only ordinary fields get the select-only flag; key fields never have it set
                // here.
                tPersistenceField.setSelectOnly(tPersistenceFieldData.isSelectOnly());
            }

            tPersistenceMapping.addField(tPersistenceField);
        }

        // create relations
        for (FPersistenceRelationData<?> tPersistenceRelationData : tPersistenceData.getPersistenceRelationData()) {
            // relation field
            sLogger.trace("    creating persistence relation: {}", tPersistenceRelationData.getFieldName());

            // Relation fields hold object references, so primitive field types are rejected before
            // the relation is created.
            if (tPersistenceRelationData.getFieldType().isPrimitive()) {
                throw new FMappingException(pMapping.getMappedClass(), "primitive type are not allowed for relations");
            }

            FPersistenceRelation<?> tPersistenceRelation = FPersistenceRelation.createPersistenceRelation(pMapping, tPersistenceRelationData);

            tPersistenceRelation.setRelationType(tPersistenceRelationData.getRelationType());
            tPersistenceRelation.setOptional(tPersistenceRelationData.isOptional());

            // relation child mapping
            FMapping<?> tChildMapping = tPersistenceRelation.getChildMapping();

            // The child class needs its own mapping, with a persistence mapping already built at
            // this point; otherwise the relation cannot be resolved.
            if (tChildMapping == null) {
                throw new FMappingException(pMapping.getMappedClass(), "no mapping for relation field of type " + tPersistenceRelationData.getFieldType().getName() + " found");
            }
            if (!tChildMapping.hasPersistenceMapping()) {
                throw new FMappingException(tChildMapping.getMappedClass(), "no persistence mapping for relation field of type " + tChildMapping.getMappedClass().getName() + " found");
            }

            FPersistenceMapping<?> tChildPersistenceMapping = tChildMapping.getPersistenceMapping();

            // extensible relation: parent key fields become key fields of the child mapping
            if (tPersistenceRelationData.getRelationType() == ERelationType.EXTENSIBLE) {
                for (IPersistenceKeyField<?> tParentPersistenceField : tPersistenceMapping.getPersistenceKeyFields()) {
                    // create new field in child mapping
                    IPersistenceKeyField<?> tExtensibleKeyField = FPersistenceExtensibleKeyField.createPersistenceExtensibleKeyField(
                            tChildPersistenceMapping.getTable(), tChildPersistenceMapping.getSelectTable(), tParentPersistenceField);

                    // add to child mapping
                    tChildPersistenceMapping.addKeyField(tExtensibleKeyField);
                    // The new field is registered in both child maps like any key field, so the
                    // child's cached select and insert column lists include it only if they are
                    // built after this point.
                    tChildPersistenceMapping.addField(tExtensibleKeyField);

                    // add to relation
                    tPersistenceRelation.addRelationField(tParentPersistenceField, tExtensibleKeyField);
                }
            }
            else {
                String tRelatedto = tPersistenceRelationData.getRelatedTo();

                // A non-empty RelatedTo lists field names separated by commas, e.g. "id, version"
                // gives "id" and "version" after trimming. Each name must exist in both parent and
                // child, and the lookup ignores case.
                if (tRelatedto != null && !tRelatedto.equals("")) {
                    // explicit relation mapping - RelatedTo
                    for (String tRelationField : tRelatedto.split(",")) {
                        tRelationField = tRelationField.trim();

                        // Any parent field may be named here, not only a key field.
                        IPersistenceField<?> tParentPersistenceField = tPersistenceMapping.getPersistenceField(tRelationField);

                        if (tParentPersistenceField == null) {
                            throw new FMappingException(pMapping.getMappedClass(), "no parent persistence relation field " + tRelationField);
                        }

                        IPersistenceField<?> tChildPersistenceField = tChildPersistenceMapping.getPersistenceField(tRelationField);

                        if (tChildPersistenceField == null) {
                            throw new FMappingException(pMapping.getMappedClass(), "no child persistence relation field " + tRelationField);
                        }

                        sLogger.trace("    adding field relation: {}", tRelationField);

                        tPersistenceRelation.addRelationField(tParentPersistenceField, tChildPersistenceField);
                    }
                }
                else {
                    // implicit relation maping - default
                    for (IPersistenceField<?> tParentPersistenceField : tPersistenceMapping.getPersistenceKeyFields()) {
                        if (tParentPersistenceField == null) {
                            throw new FMappingException(pMapping.getMappedClass(), "relation field must be not null");
                        }

                        // The parent key's column name is used to look up the child field, so the
                        // child must have a field with the same column name, ignoring case.
                        String tParentFieldName = tParentPersistenceField.getColumnName();

                        // matching field in child mapping
                        IPersistenceField<?> tChildPersistenceField = tChildPersistenceMapping.getPersistenceField(tParentFieldName);

                        if (tChildPersistenceField == null) {
                            throw new FMappingException(pMapping.getMappedClass(), "no persistence field for parent key field " + tParentFieldName);
                        }

                        sLogger.trace("    adding field relation: {}", tParentPersistenceField.getColumnName());
                        tPersistenceRelation.addRelationField(tParentPersistenceField, tChildPersistenceField);
                    }
                }
            }

            // add relation to mapping
            tPersistenceMapping.addRelation(tPersistenceRelation);
        }
    }

}

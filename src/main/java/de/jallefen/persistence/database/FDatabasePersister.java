package de.jallefen.persistence.database;

import de.jallefen.entity.persistence.FPersistableEntity;
import de.jallefen.mapping.FMapping;
import de.jallefen.mapping.FMappingException;
import de.jallefen.mapping.FMappingManager;
import de.jallefen.mapping.persistence.FPersistenceMapping;
import de.jallefen.mapping.persistence.relation.FPersistenceRelation;
import de.jallefen.mapping.persistence.relation.FPersistenceToManyRelation;
import de.jallefen.mapping.persistence.relation.iterator.IRelationIterator;
import de.jallefen.persistence.FExecutionResult;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IPersister;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;
import de.jallefen.persistence.query.ICondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * database connection default implementation for {@link IPersister}
 */
public class FDatabasePersister implements IPersister
    {

    // database connection
    private FDatabaseConnection mDatabaseConnection = null;

    /**
     * create database persister for given database connection
     *
     * @param pDatabaseConnection database connection
     */
    public FDatabasePersister( FDatabaseConnection pDatabaseConnection )
	{
	// All statements, and the mInTransaction flag the write methods check, come from this
	// connection.
	mDatabaseConnection = pDatabaseConnection;
	}

    @Override
    public <T> boolean load( T pObject )
	throws FPersistenceException
	{
	// get all values from database and set them to object instance
	// perform query with condition from keys
	FMappingManager tMappingManager = FMappingManager.getInstance();
	try
	    {
	    FMapping<T> tMapping = tMappingManager.getMapping( pObject );
	    FPersistenceMapping<T> tPersistenceMapping = tMapping.getPersistenceMapping();
	    // create condition for keys
	    ICondition tCondition = mDatabaseConnection.createCondition();
	    // Built from the current values of the key fields, so those must be set before loading.
	    tPersistenceMapping.getKeyCondition( EQueryType.SELECT, tCondition, pObject );
	    // perform load
	    return load( tPersistenceMapping, pObject, tCondition );
	    }
	catch( FMappingException tException )
	    {
	    throw new FPersistenceException( "mapping exception during load", tException );
	    }
	}

    @Override
    public <T> boolean load( T pObject, ICondition pCondition )
	throws FPersistenceException
	{
	// get all values from database and set them to object instance
	// perform query with given condition
	FMappingManager tMappingManager = FMappingManager.getInstance();
	try
	    {
	    FMapping<T> tMapping = tMappingManager.getMapping( pObject );
	    FPersistenceMapping<T> tPersistenceMapping = tMapping.getPersistenceMapping();
	    // perform load
	    return load( tPersistenceMapping, pObject, pCondition );
	    }
	catch( FMappingException tException )
	    {
	    throw new FPersistenceException( "mapping exception during load", tException );
	    }
	}

    /**
     * Fills pObject from the first matching row only. With no row it returns false and sets no
     * field. The result is closed before the relations are read, and each relation is loaded with
     * its own select, which also loads the children's relations. Unlike the list loads, this does
     * not mark the object as not new.
     */
    private <T> boolean load( FPersistenceMapping<T> pPersistenceMapping, T pObject, ICondition pCondition )
	throws FPersistenceException
	{
	// create select query
	try
	    {
	    FQuery tQuery = mDatabaseConnection.createQuery( EQueryType.SELECT );
	    tQuery.setColumns( pPersistenceMapping.getSelectColumns() );
	    tQuery.setSource( tQuery.newSource( pPersistenceMapping.getSelectTable() ) );
	    tQuery.setCondition( pCondition );
	    // execute query and get result
	    IResult tResult = mDatabaseConnection.select( tQuery.toString() );
	    // check if result exists
	    if( !tResult.first() )
		{
		tResult.close();

		return false;
		}
	    // read result and set to object
	    pPersistenceMapping.setSelectResult( pObject, tResult );
	    tResult.close();
	    // now get all relations from persistence relation
	    if( pPersistenceMapping.hasRelations() )
		{
		// get childobjects from all relations
		for( FPersistenceRelation<?> tPersistenceRelation : pPersistenceMapping.getPersistenceRelations() )
		    {
		    // create condition from relation
		    ICondition tCondition = mDatabaseConnection.createCondition();
		    tPersistenceRelation.getRelationCondition( tCondition, pObject );
		    // load list of child objects
		    List<?> tRelationObjects = load( tPersistenceRelation.getChildMapping().getPersistenceMapping(), tCondition );
		    // set to parent according to cardinality
		    tPersistenceRelation.setChildsToParent( pObject, tRelationObjects );
		    }
		}
	    // everything worked fine
	    return true;
	    }
	catch( FMappingException tException )
	    {
	    throw new FPersistenceException( "mapping exception during load", tException );
	    }
	}

    @Override
    public <T> List<T> load( Class<T> pClass )
	throws FPersistenceException
	{
	// The cast picks the ICondition overload; a bare null would also match the IResult one.
	return load( pClass, (ICondition)null );
	}

    @Override
    public <T> List<T> load( Class<T> pClass, ICondition pCondition )
	throws FPersistenceException
	{
	// get all values from database and set them to object instance
	// perform query with given condition
	FMappingManager tMappingManager = FMappingManager.getInstance();
	try
	    {
	    FMapping<T> tMapping = tMappingManager.getMapping( pClass );
	    FPersistenceMapping<T> tPersistenceMapping = tMapping.getPersistenceMapping();
	    // perform load
	    return load( tPersistenceMapping, pCondition );
	    }
	catch( FMappingException tException )
	    {
	    throw new FPersistenceException( "mapping exception during load", tException );
	    }
	}

    /**
     * A null condition selects every row of the table.
     */
    private <T> List<T> load( FPersistenceMapping<T> pPersistenceMapping, ICondition pCondition )
	throws FPersistenceException
	{
	// create select query with given condition
	FQuery tQuery = mDatabaseConnection.createQuery( EQueryType.SELECT );
	tQuery.setColumns( pPersistenceMapping.getSelectColumns() );
	tQuery.setSource( tQuery.newSource( pPersistenceMapping.getSelectTable() ) );
	if( pCondition != null )
	    {
	    tQuery.setCondition( pCondition );
	    }
	// execute query
	IResult tResult = mDatabaseConnection.select( tQuery.toString() );
	// load query result
	List<T> tObjects = load( pPersistenceMapping, tResult );
	// close the result
	tResult.close();

	return tObjects;
	}

    @Override
    public <T> List<T> load( Class<T> pClass, IResult pResult )
	throws FPersistenceException
	{
	// load all objects from given resultset
	FMappingManager tMappingManager = FMappingManager.getInstance();
	try
	    {
	    FMapping<T> tMapping = tMappingManager.getMapping( pClass );
	    FPersistenceMapping<T> tPersistenceMapping = tMapping.getPersistenceMapping();
	    // perform load
	    return load( tPersistenceMapping, pResult );
	    }
	catch( FMappingException tException )
	    {
	    throw new FPersistenceException( "mapping exception during load", tException );
	    }
	}

    /**
     * Reads from the result's current position; the caller keeps ownership and closes it. Relation
     * selects run on the same connection while this result is still open. Each instance is marked
     * as not new so that a later update does not fall back to insert.
     */
    private <T> List<T> load( FPersistenceMapping<T> pPersistenceMapping, IResult pResult )
	throws FPersistenceException
	{
	// load objects from resultset
	// loop over all records from result
	try
	    {
	    List<T> tObjects = new ArrayList<>();
	    while( pResult.next() )
		{
		// create new instance of type T
		T tInstance = pPersistenceMapping.newInstance( pResult );
		// now get all relations from persistence relation
		if( pPersistenceMapping.hasRelations() )
		    {
		    // get childobjects from all relations
		    for( FPersistenceRelation<?> tPersistenceRelation : pPersistenceMapping.getPersistenceRelations() )
			{
			// create condition from relation
			ICondition tCondition = mDatabaseConnection.createCondition();
			tPersistenceRelation.getRelationCondition( tCondition, tInstance );
			// load list of child objects
			List<?> tRelationObjects = load( tPersistenceRelation.getChildMapping().getPersistenceMapping(), tCondition );
			// set to parent according to cardinality
			tPersistenceRelation.setChildsToParent( tInstance, tRelationObjects );
			}
		    }
		// mark object as loaded
		if( tInstance instanceof FPersistableEntity )
		    {
		    ((FPersistableEntity)tInstance).setNew( false );
		    }
		// add to result
		tObjects.add( tInstance );
		}

	    return tObjects;
	    }
	catch( FMappingException tException )
	    {
	    throw new FPersistenceException( "mapping exception during load", tException );
	    }
	}

    @Override
    public <T> List<T> load( Class<T> pClass, String pRelation, ICondition pCondition )
	throws FPersistenceException
	{
	// load all objects from mapped table and joined by joincondition
	FMappingManager tMappingManager = FMappingManager.getInstance();
	try
	    {
	    FMapping<T> tMapping = tMappingManager.getMapping( pClass );
	    FPersistenceMapping<T> tPersistenceMapping = tMapping.getPersistenceMapping();

	    // if no relation is given, just load the objects, otherwise join these
	    if( (pRelation == null) || (pRelation.length() == 0) )
		{
		return load( tPersistenceMapping, pCondition );
		}
	    FPersistenceRelation<?> tRelation = tPersistenceMapping.getPersistenceRelation( pRelation );
	    // check if relation exists
	    if( (tRelation == null) || !tRelation.getChildMapping().hasPersistenceMapping() )
		{
		throw new FPersistenceException( "mapping error during load, relation [" + pRelation + "] doesn't exists" );
		}

	    // create select query with given condition
	    FQuery tQuery = mDatabaseConnection.createQuery( EQueryType.SELECT );
	    tQuery.setColumns( tPersistenceMapping.getSelectColumns() );
	    // Only the parent's columns are selected. The inner join drops parents without a matching
	    // child row and returns a parent once per matching child row.
	    tQuery.setSource( tQuery.newSource( tPersistenceMapping.getSelectTable() ).
		joinInner( tRelation.getChildMapping().getPersistenceMapping().getSelectTable(), tRelation.getJoinCondition( EQueryType.SELECT, mDatabaseConnection.createCondition() ) ) );
	    if( pCondition != null )
		{
		tQuery.setCondition( pCondition );
		}
	    // execute query
	    IResult tResult = mDatabaseConnection.select( tQuery.toString() );
	    // load query result
	    List<T> tObjects = load( tPersistenceMapping, tResult );
	    // close the result
	    tResult.close();

	    return tObjects;
	    }
	catch( FMappingException tException )
	    {
	    throw new FPersistenceException( "mapping exception during load", tException );
	    }
	}

    @Override
    public <T> boolean insert( T pObject )
	throws FPersistenceException
	{
	// insert all values from object to database table
	FMappingManager tMappingManager = FMappingManager.getInstance();
	try
	    {
	    FMapping<T> tMapping = tMappingManager.getMapping( pObject );
	    FPersistenceMapping<T> tPersistenceMapping = tMapping.getPersistenceMapping();
	    // perform insert
	    return insert( tPersistenceMapping, pObject );
	    }
	catch( FMappingException tException )
	    {
	    throw new FPersistenceException( "mapping exception during insert", tException );
	    }
	}

    private boolean insert( FPersistenceMapping<?> pPersistenceMapping, Object pObject )
	throws FPersistenceException
	{
	// enable transaction if not set manually
	boolean tUseTransaction = !mDatabaseConnection.mInTransaction;
	try
	    {
	    if( tUseTransaction )
		{
		mDatabaseConnection.beginTransaction();
		}
	    // create insert query with given object data
	    FQuery tQuery = mDatabaseConnection.createQuery( EQueryType.INSERT );
	    tQuery.setSource( tQuery.newSource( pPersistenceMapping.getTable() ) );
	    tQuery.setValues( pPersistenceMapping.getInsertValues( pObject ) );
	    // execute query
	    FExecutionResult tExecutionResult = mDatabaseConnection.execute( tQuery.toString(), pPersistenceMapping.getAutoKeyType() );
	    // check if insert was successful
	    if( tExecutionResult.getAffectedRows() != 1 )
		{
		// if not successful, rollback transaction and return
		if( tUseTransaction )
		    {
		    // Any count other than exactly one affected row rolls back here, if this call started
		    // the transaction, and returns false.
		    mDatabaseConnection.rollback();
		    }

		return false;
		}
	    // retrieve last inc from execution result if mapping has an autokey
	    if( pPersistenceMapping.hasAutoKey() )
		{
		// The generated key is written back before the relations are handled, so transferData can
		// copy it into the children.
		pPersistenceMapping.setLastAutoKey( tExecutionResult.getGeneratedAutoKeys()[ 0 ], pObject );
		}

	    // check for relations
	    if( pPersistenceMapping.hasRelations() )
		{
		// iterate over all relations and invoke insert
		for( FPersistenceRelation<?> tPersistenceRelation : pPersistenceMapping.getPersistenceRelations() )
		    {
		    Object tRelationObject = tPersistenceRelation.getMappingField().invokeGet( pObject );

		    // A missing required child aborts the insert, and the catch below rolls back.
		    if( (tRelationObject == null) && !tPersistenceRelation.isOptional() )
			{
			throw new FPersistenceException( "object from relation " + tPersistenceRelation.getName() + " is null and not optional" );
			}
		    else if( tRelationObject != null )
			{
			// invoke insert for each single or for all childs from multiple relation
			if( tPersistenceRelation.getRelationType().hasMultipleChilds() )
			    {
			    FPersistenceToManyRelation<?> tToManyRelation = (FPersistenceToManyRelation<?>)tPersistenceRelation;
			    IRelationIterator<?> tIterator = tToManyRelation.getIterator( pObject );
			    while( tIterator.hasNext() )
				{
				Object tIterationObject = tIterator.next();
				// transfer necessary keys to child object
				tPersistenceRelation.transferData( pObject, tIterationObject );
				// invoke insert
				insert( tPersistenceRelation.getChildMapping().getPersistenceMapping(), tIterationObject );
				// mark object as loaded
				if( tIterationObject instanceof FPersistableEntity )
				    {
				    ((FPersistableEntity)tIterationObject).setNew( false );
				    }
				}
			    }
			else
			    {
			    // transfer necessary keys from parent to child
			    tPersistenceRelation.transferData( pObject, tRelationObject );
			    // invoke insert
			    insert( tPersistenceRelation.getChildMapping().getPersistenceMapping(), tRelationObject );
			    // mark object as loaded
			    if( tRelationObject instanceof FPersistableEntity )
				{
				((FPersistableEntity)tRelationObject).setNew( false );
				}
			    }
			}
		    }
		}
	    // commit if necessary
	    if( tUseTransaction )
		{
		mDatabaseConnection.commit();
		}
	    // everything was OK
	    return true;
	    }
	catch( FMappingException tException )
	    {
	    // rollback if necessary
	    if( tUseTransaction )
		{
		mDatabaseConnection.rollback();
		}

	    throw new FPersistenceException( "mapping exception during insert", tException );
	    }
	catch( FPersistenceException tException )
	    {
	    // rollback if necessary
	    if( tUseTransaction )
		{
		mDatabaseConnection.rollback();
		}

	    throw tException;
	    }
	}

    /**
     * Every object is inserted with the mapping of the first element, so the list must hold one
     * class. An empty list returns true without touching the connection. Children are gathered per
     * relation across all parents and inserted only after the statement is closed, as one nested
     * batch per relation.
     */
    @Override
    public <T> boolean insertAsBatch( List<T> pBatchList )
	throws FPersistenceException
	{
	// simply return if list is empty
	if( pBatchList.isEmpty() )
	    {
	    return true;
	    }
	// insert all values from object to database table
	FMappingManager tMappingManager = FMappingManager.getInstance();
	boolean tUseTransaction = !mDatabaseConnection.mInTransaction;
	try
	    {
	    if( tUseTransaction )
		{
		mDatabaseConnection.beginTransaction();
		}

	    // get mapping from first object
	    FMapping<T> tMapping = tMappingManager.getMapping( pBatchList.get( 0 ) );
	    FPersistenceMapping<T> tPersistenceMapping = tMapping.getPersistenceMapping();

	    // create prepared insert query with columns
	    FQuery tQuery = mDatabaseConnection.createQuery( EQueryType.INSERTBATCH );
	    tQuery.setSource( tQuery.newSource( tPersistenceMapping.getTable() ) );
	    tQuery.setColumns( tPersistenceMapping.getPreparedInsertColumns() );
	    // create prepared statement
	    IPreparedStatement tPreparedStatement;
	    // With an auto key the statement is created with the key type, and the first generated key
	    // of each row is read below.
	    if( tPersistenceMapping.hasAutoKey() )
		{
		tPreparedStatement = mDatabaseConnection.createPreparedStatement( tQuery.toString(), tPersistenceMapping.getAutoKeyType() );
		}
	    else
		{
		tPreparedStatement = mDatabaseConnection.createPreparedStatement( tQuery.toString() );
		}

	    // map to store objects from relations
	    // handle insert for all objects in current list
	    Map<FPersistenceRelation<?>, List<Object>> tRelationObjects = new HashMap<>();
	    for( T tObject : pBatchList )
		{
		// set parameters to prepared statement from mapping of current object
		tPersistenceMapping.setPreparedInsertValues( tPreparedStatement, tObject );
		// execute update on prepared statement
		FExecutionResult tExecutionResult = tPreparedStatement.executeUpdate();
		// check if insert was successful
		if( tExecutionResult.getAffectedRows() != 1 )
		    {
		    // if not successful, rollback transaction and return
		    if( tUseTransaction )
			{
			mDatabaseConnection.rollback();
			}

		    return false;
		    }
		// retrieve last inc from execution result if mapping has an autokey
		if( tPersistenceMapping.hasAutoKey() )
		    {
		    // Written back per row before the relations are handled, so transferData gives each
		    // child its parent's generated key.
		    tPersistenceMapping.setLastAutoKey( tExecutionResult.getGeneratedAutoKeys()[ 0 ], tObject );
		    }

		// check for relations
		if( tPersistenceMapping.hasRelations() )
		    {
		    // iterate over all relations and extract objects
		    for( FPersistenceRelation<?> tPersistenceRelation : tPersistenceMapping.getPersistenceRelations() )
			{
			// get list for persistence relation
			if( !tRelationObjects.containsKey( tPersistenceRelation ) )
			    {
			    // An entry is created even when the relation yields no child; empty lists are
			    // skipped later.
			    tRelationObjects.put( tPersistenceRelation, new ArrayList<>() );
			    }
			// read relation object
			Object tRelationObject = tPersistenceRelation.getMappingField().invokeGet( tObject );
			// check if relation is optional or object itself is null
			if( (tRelationObject == null) && !tPersistenceRelation.isOptional() )
			    {
			    throw new FPersistenceException( "object from relation " + tPersistenceRelation.getName() + " is null and not optional" );
			    }
			else if( tRelationObject != null )
			    {
			    // handle object itself or all objects from multiple relation
			    if( tPersistenceRelation.getRelationType().hasMultipleChilds() )
				{
				FPersistenceToManyRelation<?> tToManyRelation = (FPersistenceToManyRelation<?>)tPersistenceRelation;
				IRelationIterator<?> tIterator = tToManyRelation.getIterator( tObject );
				while( tIterator.hasNext() )
				    {
				    Object tIterationObject = tIterator.next();
				    // transfer necessary keys to child object
				    tPersistenceRelation.transferData( tObject, tIterationObject );
				    // add to relation object list
				    tRelationObjects.get( tPersistenceRelation ).add( tIterationObject );
				    }
				}
			    else
				{
				// transfer necessary keys from parent to child
				tPersistenceRelation.transferData( tObject, tRelationObject );
				// add to relation object list
				tRelationObjects.get( tPersistenceRelation ).add( tRelationObject );
				}
			    }
			}
		    }
		}
	    // close prepared statement before handle child objects
	    tPreparedStatement.close();

	    // iterate over all relations and insert to db
	    // insert relation list as batch
	    for( List<Object> tRelationList : tRelationObjects.values() )
		{
		// HashMap iteration runs the relation batches in no fixed order.
		if( !tRelationList.isEmpty() )
		    {
		    // The nested call checks mInTransaction in the same way before starting a transaction
		    // of its own.
		    insertAsBatch( tRelationList );
		    }
		}
	    // commit if necessary
	    if( tUseTransaction )
		{
		mDatabaseConnection.commit();
		}
	    // everything was OK
	    return true;
	    }
	catch( FMappingException tException )
	    {
	    // rollback if necessary
	    if( tUseTransaction )
		{
		mDatabaseConnection.rollback();
		}

	    throw new FPersistenceException( "mapping exception during batch insert", tException );
	    }
	catch( FPersistenceException tException )
	    {
	    // rollback if necessary
	    if( tUseTransaction )
		{
		mDatabaseConnection.rollback();
		}

	    throw tException;
	    }
	}

    @Override
    public <T> boolean update( T pObject )
	throws FPersistenceException
	{
	// update all values to database table
	FMappingManager tMappingManager = FMappingManager.getInstance();
	try
	    {
	    FMapping<T> tMapping = tMappingManager.getMapping( pObject );
	    FPersistenceMapping<T> tPersistenceMapping = tMapping.getPersistenceMapping();
	    // perform update
	    return update( tPersistenceMapping, pObject );
	    }
	catch( FMappingException tException )
	    {
	    throw new FPersistenceException( "mapping exception during update", tException );
	    }
	}

    /**
     * Updates the row matched by the key fields and starts no transaction. When it returns false
     * part way through, statements already run stay applied unless the caller holds a transaction.
     * An object marked new whose row is missing is inserted instead.
     */
    public boolean update( FPersistenceMapping<?> pPersistenceMapping, Object pObject )
	throws FPersistenceException
	{
	// create update query with given object data
	try
	    {
	    FQuery tQuery = mDatabaseConnection.createQuery( EQueryType.UPDATE );
	    tQuery.setSource( tQuery.newSource( pPersistenceMapping.getTable() ) );
	    tQuery.setValues( pPersistenceMapping.getUpdateValues( pObject ) );
	    pPersistenceMapping.getKeyCondition( EQueryType.UPDATE, tQuery.getCondition(), pObject );
	    // execute query
	    FExecutionResult tExecutionResult = mDatabaseConnection.execute( tQuery.toString() );
	    // Exactly one affected row is required; any other count is treated as a missing row.
	    if( tExecutionResult.getAffectedRows() != 1 )
		{
		// object doesn't exist in database
		if( (pObject instanceof FPersistableEntity) && ((FPersistableEntity)pObject).isNew() )
		    {
		    // object exists only in memory => fall back to insert
		    return insert( pPersistenceMapping, pObject );
		    }

		return false;
		}
	    // now handle relations
	    if( pPersistenceMapping.hasRelations() )
		{
		// iterate over all relations and invoke update
		for( FPersistenceRelation<?> tPersistenceRelation : pPersistenceMapping.getPersistenceRelations() )
		    {
		    Object tRelationObject = tPersistenceRelation.getMappingField().invokeGet( pObject );

		    if( (tRelationObject == null) && !tPersistenceRelation.isOptional() )
			{
			throw new FPersistenceException( "object from relation " + tPersistenceRelation.getName() + " is null and not optional" );
			}
		    else if( tRelationObject != null )
			{
			// invoke update for each single or for all childs from multiple relation
			if( tPersistenceRelation.getRelationType().hasMultipleChilds() )
			    {
			    FPersistenceToManyRelation<?> tToManyRelation = (FPersistenceToManyRelation<?>)tPersistenceRelation;
			    // Children in the collection are inserted or updated. Stored children of this
			    // parent that are not in the collection are then deleted with NOT(key1 OR key2
			    // ...) AND the relation condition.
			    IRelationIterator<?> tIterator = tToManyRelation.getIterator( pObject );
			    // remove all objects that are cut from relation
			    // first get mappings for children and construct column list for condition
			    FMapping<?> tChildmapping = tToManyRelation.getChildMapping();
			    FPersistenceMapping<?> tChildPersistenceMapping = tChildmapping.getPersistenceMapping();
			    // create condition from keycolumns to determine which objects should be deleted
			    // therefore create not IN condition with keyvalues from all childobjects - they are
			    // inserted or updated for sure
			    ICondition tCondition = mDatabaseConnection.createCondition();
			    // With no children the NOT group is never opened. The delete then matches on the
			    // relation condition alone and removes every stored child of this parent.
			    boolean tContent = false;
			    if( tIterator.hasNext() )
				{
				tCondition.not().or();
				tContent = true;
				}

			    while( tIterator.hasNext() )
				{
				Object tIterationObject = tIterator.next();

				// check if child object is new
				if( (tIterationObject instanceof FPersistableEntity) && ((FPersistableEntity)tIterationObject).isNew() )
				    {
				    // transfer necessary keys to child object
				    tPersistenceRelation.transferData( pObject, tIterationObject );
				    // invoke insert - nothing to update or delete here
				    if( !insert( tChildPersistenceMapping, tIterationObject ) )
					{
					// Returning here skips the delete of removed children.
					return false;
					}
				    // mark object as loaded
				    ((FPersistableEntity)tIterationObject).setNew( false );
				    }
				else
				    {
				    // otherwise invoke update on child object
				    if( !update( tChildPersistenceMapping, tIterationObject ) )
					{
					return false;
					}
				    }

				// add condition for every single childobject
				// get keycondition -> AND
				tChildPersistenceMapping.getKeyCondition( EQueryType.UPDATE, tCondition, tIterationObject );
				// or next
				tCondition.or();
				}
			    // complete condition with AND relationcondition and delete
			    if( tContent )
				{
				// Closes the NOT group only if it was opened above.
				tCondition.notEnd();
				}
			    // Restricts the delete to this parent's children. The delete by condition removes
			    // only the child rows, not the children's own relations.
			    tCondition.and();
			    // get relation condition for delete
			    tPersistenceRelation.getRelationCondition( tCondition, pObject );
			    // execute delete with all objects which are not affected through update/insert
			    delete( tChildPersistenceMapping, tCondition );
			    }
			else
			    {
			    // invoke update for single object
			    if( !update( tPersistenceRelation.getChildMapping().getPersistenceMapping(), tRelationObject ) )
				{
				return false;
				}
			    }
			}
		    }
		}
	    // everything was OK
	    return true;
	    }
	catch( FMappingException tException )
	    {
	    throw new FPersistenceException( "mapping exception during update", tException );
	    }
	}

    @Override
    public <T> boolean replace( T pObject )
	throws FPersistenceException
	{
	// replace all values to database table
	FMappingManager tMappingManager = FMappingManager.getInstance();
	try
	    {
	    FMapping<T> tMapping = tMappingManager.getMapping( pObject );
	    FPersistenceMapping<T> tPersistenceMapping = tMapping.getPersistenceMapping();
	    // perform replace
	    return replace( tPersistenceMapping, pObject );
	    }
	catch( FMappingException tException )
	    {
	    throw new FPersistenceException( "mapping exception during replace", tException );
	    }
	}

    /**
     * Writes with a REPLACE query. The affected row count is not checked, so this returns true
     * unless an exception is thrown. No generated key is read back and no transaction is started.
     */
    private boolean replace( FPersistenceMapping<?> pPersistenceMapping, Object pObject )
	throws FPersistenceException
	{
	// create replace query with given object data
	try
	    {
	    FQuery tQuery = mDatabaseConnection.createQuery( EQueryType.REPLACE );
	    tQuery.setSource( tQuery.newSource( pPersistenceMapping.getTable() ) );
	    tQuery.setValues( pPersistenceMapping.getInsertValues( pObject ) );
	    // execute query
	    mDatabaseConnection.execute( tQuery.toString() );

	    // now handle relations
	    if( pPersistenceMapping.hasRelations() )
		{
		// iterate over all relations and invoke replace
		for( FPersistenceRelation<?> tPersistenceRelation : pPersistenceMapping.getPersistenceRelations() )
		    {
		    Object tRelationObject = tPersistenceRelation.getMappingField().invokeGet( pObject );

		    if( (tRelationObject == null) && !tPersistenceRelation.isOptional() )
			{
			throw new FPersistenceException( "object from relation " + tPersistenceRelation.getName() + " is null and not optional" );
			}
		    else if( tRelationObject != null )
			{
			// invoke replace for each single or for all childs from multiple relation
			if( tPersistenceRelation.getRelationType().hasMultipleChilds() )
			    {
			    FPersistenceToManyRelation<?> tToManyRelation = (FPersistenceToManyRelation<?>)tPersistenceRelation;
			    IRelationIterator<?> tIterator = tToManyRelation.getIterator( pObject );
			    while( tIterator.hasNext() )
				{
				Object tIterationObject = tIterator.next();
				// transfer necessary keys to child object
				tPersistenceRelation.transferData( pObject, tIterationObject );
				// Each child has received this parent's keys through transferData just before, and
				// its own relations are replaced recursively.
				replace( tPersistenceRelation.getChildMapping().getPersistenceMapping(), tIterationObject );
				}
			    }
			else
			    {
			    // transfer necessary keys from parent to child
			    tPersistenceRelation.transferData( pObject, tRelationObject );
			    replace( tPersistenceRelation.getChildMapping().getPersistenceMapping(), tRelationObject );
			    }
			}
		    }
		}

	    return true;
	    }
	catch( FMappingException tException )
	    {
	    throw new FPersistenceException( "mapping exception during replace", tException );
	    }
	}

    @Override
    public <T> boolean delete( T pObject )
	throws FPersistenceException
	{
	// delete values from database
	FMappingManager tMappingManager = FMappingManager.getInstance();
	try
	    {
	    FMapping<T> tMapping = tMappingManager.getMapping( pObject );
	    FPersistenceMapping<T> tPersistenceMapping = tMapping.getPersistenceMapping();
	    // perform delete
	    return delete( tPersistenceMapping, pObject );
	    }
	catch( FMappingException tException )
	    {
	    throw new FPersistenceException( "mapping exception during delete", tException );
	    }
	}

    /**
     * Children are deleted before the parent row, each by its own key. Their results are ignored;
     * only the parent's own row count decides, giving true for exactly one deleted row. A null
     * relation is skipped even when it is not optional.
     */
    private boolean delete( FPersistenceMapping<?> pPersistenceMapping, Object pObject )
	throws FPersistenceException
	{
	try
	    {
	    // first handle relations
	    if( pPersistenceMapping.hasRelations() )
		{
		// iterate over all relations and invoke delete
		for( FPersistenceRelation<?> tPersistenceRelation : pPersistenceMapping.getPersistenceRelations() )
		    {
		    // read relationobject for current relation
		    Object tRelationObject = tPersistenceRelation.getMappingField().invokeGet( pObject );
		    // skip relations without object
		    if( tRelationObject != null )
			{
			// invoke delete for each single or for all childs from multiple relation
			if( tPersistenceRelation.getRelationType().hasMultipleChilds() )
			    {
			    FPersistenceToManyRelation<?> tToManyRelation = (FPersistenceToManyRelation<?>)tPersistenceRelation;
			    IRelationIterator<?> tIterator = tToManyRelation.getIterator( pObject );
			    while( tIterator.hasNext() )
				{
				Object tIterationObject = tIterator.next();
				delete( tPersistenceRelation.getChildMapping().getPersistenceMapping(), tIterationObject );
				}
			    }
			else
			    {
			    delete( tPersistenceRelation.getChildMapping().getPersistenceMapping(), tRelationObject );
			    }
			}
		    }
		}
	    // create delete query with key condition
	    FQuery tQuery = mDatabaseConnection.createQuery( EQueryType.DELETE );
	    tQuery.setSource( tQuery.newSource( pPersistenceMapping.getTable() ) );
	    // Key values are read from pObject, so the key fields must be set.
	    pPersistenceMapping.getKeyCondition( EQueryType.DELETE, tQuery.getCondition(), pObject );
	    // execute query
	    FExecutionResult tExecutionResult = mDatabaseConnection.execute( tQuery.toString() );
	    // check if one row was affected
	    if( tExecutionResult.getAffectedRows() == 1 )
		{
		return true;
		}

	    return false;
	    }
	catch( FMappingException tException )
	    {
	    throw new FPersistenceException( "mapping exception during delete", tException );
	    }
	}

    @Override
    public <T> int delete( Class<T> pClass, ICondition pCondition )
	throws FPersistenceException
	{
	// delete by given condition from database
	FMappingManager tMappingManager = FMappingManager.getInstance();
	try
	    {
	    FMapping<T> tMapping = tMappingManager.getMapping( pClass );
	    FPersistenceMapping<T> tPersistenceMapping = tMapping.getPersistenceMapping();
	    // perform delete
	    return delete( tPersistenceMapping, pCondition );
	    }
	catch( FMappingException tException )
	    {
	    throw new FPersistenceException( "mapping exception during delete", tException );
	    }
	}

    /**
     * Deletes every matching row in one statement and returns the count. Relations are not
     * followed.
     */
    private <T> int delete( FPersistenceMapping<T> pPersistenceMapping, ICondition pCondition )
	throws FPersistenceException
	{
	// create delete query with given condition
	FQuery tQuery = mDatabaseConnection.createQuery( EQueryType.DELETE );
	tQuery.setSource( tQuery.newSource( pPersistenceMapping.getTable() ) );
	tQuery.setCondition( pCondition );
	// execute query
	return mDatabaseConnection.execute( tQuery.toString() ).getAffectedRows();
	}

    }

package de.jallefen.module.deviceserver.resources.resource.version;

//-----------------------------------------------------------------------------
/**
 * Interface for version comparison methods. This interface supplements
 * Comparable with further method calls with readable method names.
 */
public interface IVersionComparable<T>
	extends Comparable<T>
//-----------------------------------------------------------------------------
{
	/**
	 * Readable forms of compareTo. Implementations are expected to agree with it, e.g.
	 * isLessThan(x) exactly when compareTo(x) < 0.
	 */
	public boolean	isLessThan(T pCompareVersion);
	
	public boolean	isLessEqualThan(T pCompareVersion);
	
	/**
	 * Should match compareTo(x) == 0, which need not coincide with equals.
	 */
	public boolean	isEqual(T pCompareVersion);
	
	public boolean	isGreaterEqualThan(T pCompareVersion);
	
	public boolean	isGreaterThan(T pCompareVersion);
}

/*
 * Top-level response body that wraps one Collection of results or an error.
 */
package solvilor.ApiCollection;

public class ApiCollection {

	public Collection Collection;

}

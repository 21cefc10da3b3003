/*
 * Describes a failed request with a code, a title and the exception text.
 */
package solvilor.ApiCollection;

public class Error {

	public String Title;
	public String Code;
	public String Message;

}

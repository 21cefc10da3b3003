/*
 * Wraps one result value, such as a boolean, string, map or result object.
 */
package solvilor.ApiCollection;

public class Item {

    public Object Data;

}

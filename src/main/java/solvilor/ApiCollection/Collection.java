/*
 * Result list of a response, with Error set when a request fails.
 */
package solvilor.ApiCollection;

import java.util.List;

public class Collection {

	public Error Error;
	public List<Item> Items;
}

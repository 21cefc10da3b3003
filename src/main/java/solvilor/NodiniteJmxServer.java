/*
 * Host and port of one allowed JMX server, with the port kept as text.
 */
package solvilor;

public class NodiniteJmxServer {

	public String Host;
	public String Port;

}

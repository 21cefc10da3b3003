/*
 * Serves REST endpoints that read JMX data from remote JVMs over RMI and wrap it in an
 * ApiCollection. Each data endpoint checks the requested host and port against the entries
 * GetHosts parses from configuration, opens a connector through initConnection, reads MBean
 * attributes and closes the connector in a finally block. A result goes into a single Item, while
 * any exception is caught and recorded as the Collection's Error by CreateCollection_Error, so the
 * endpoints return a body instead of throwing. Connections are opened per request and are not
 * shared.
 */
package solvilor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import solvilor.ApiCollection.ApiCollection;
import solvilor.ApiCollection.Collection;
import solvilor.ApiCollection.Item;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SolviLorController {

	@Autowired
	NamedParameterJdbcTemplate jdbcTemplate;

	@Autowired
	Environment env;

	/**
	 * Parses each entry of the form name;host;port into a map keyed by name, so node1;hostA;9010
	 * gives key node1 with Host hostA and Port "9010". A later entry with the same name replaces
	 * an earlier one, and an entry with fewer than three fields throws
	 * ArrayIndexOutOfBoundsException, which the calling endpoint turns into an error response.
	 */
	private Map<String, NodiniteJmxServer> GetHosts() {

		String[] jmxServersInConfiguration = env.getProperty("nodinite.jmxserver", String[].class);

		Map<String, NodiniteJmxServer> map = new HashMap<String, NodiniteJmxServer>();

		for (int i = 0; i < jmxServersInConfiguration.length; i++) {

			String current = jmxServersInConfiguration[i];

			String[] splittedCurrent = current.split(";");

			NodiniteJmxServer server = new NodiniteJmxServer();

			server.Host = splittedCurrent[1];
			server.Port = splittedCurrent[2];

			map.put(splittedCurrent[0], server);

		}

		return map;
	}


	/**
	 * Liveness check that returns one item holding true without contacting any JMX server.
	 */
	@RequestMapping("/nodinite/api/jmx/isalive")
	ApiCollection IsAlive()
			throws AttributeNotFoundException, InstanceNotFoundException, MalformedObjectNameException, MBeanException,
			ReflectionException, IOException {

		
		ApiCollection apiCollection = new ApiCollection();
		Collection collection = new Collection();
		collection.Items = new ArrayList<>();

		Item resultItem = new Item();
		resultItem.Data = true;
		
		collection.Items.add(resultItem);

		apiCollection.Collection = collection;

		return apiCollection;

	}

	/**
	 * Returns init, committed, max and used from the remote heap in one HeapsizeResult item; max
	 * is -1 when the remote JVM defines no heap limit.
	 */
	@RequestMapping("/nodinite/api/jmx/heapsize")
	ApiCollection GetHeapSize(final String host, final int port)
			throws AttributeNotFoundException, InstanceNotFoundException, MalformedObjectNameException, MBeanException,
			ReflectionException, IOException {

		HeapsizeResult result = new HeapsizeResult();

		ApiCollection apiCollection = new ApiCollection();
		Collection collection = new Collection();
		collection.Items = new ArrayList<>();

		JMXConnector c = null;

		try {

			c = this.initConnection(c, host, port);

			if (c == null)
				throw new Exception("JMX Connection Failed, jmx Connector is null.");

			// HeapMemoryUsage arrives as CompositeData, so its fields are fetched by key, and
			// their Long values are unboxed by the casts.
			CompositeData cd = (CompositeData) c.getMBeanServerConnection()
					.getAttribute(new ObjectName("java.lang:type=Memory"), "HeapMemoryUsage");

			// When the attribute is null, the response carries neither an item nor an Error.
			if (cd != null) {

				result.Committed = (long) cd.get("committed");
				result.Max = (long) cd.get("max");
				result.Used = (long) cd.get("used");
				result.Init = (long) cd.get("init");

				Item resultItem = new Item();
				resultItem.Data = result;

				collection.Items.add(resultItem);

			}

		} catch (Exception exception) {

			// The method still returns normally here, and because the item is added last in the
			// try, Items is empty whenever an Error is set.
			CreateCollection_Error(collection, exception);
			
		} finally {

			// Runs on both success and failure; c is still null if initConnection threw, and
			// closeConnection skips a null connector.
			this.closeConnection(c);

		}

		apiCollection.Collection = collection;

		return apiCollection;

	}

	/**
	 * Reads three attributes in separate remote calls, so they are not sampled at one instant.
	 * ProcessCpuTime is in nanoseconds, and ProcessCpuLoad is a fraction from 0.0 to 1.0 that is
	 * negative when the remote JVM cannot measure it.
	 */
	@RequestMapping("/nodinite/api/jmx/cpuusage")
	ApiCollection GetCPUUsage(final String host, final int port)
			throws AttributeNotFoundException, InstanceNotFoundException, MalformedObjectNameException, MBeanException,
			ReflectionException, IOException {

		CpuUsageResult result = new CpuUsageResult();

		ApiCollection apiCollection = new ApiCollection();
		Collection collection = new Collection();
		collection.Items = new ArrayList<>();

		JMXConnector c = null;

		try {

			c = this.initConnection(c, host, port);

			if (c == null)
				throw new Exception("JMX Connection Failed, jmx Connector is null.");

			result.AvailableProcessors = (int) c.getMBeanServerConnection()
					.getAttribute(new ObjectName("java.lang:type=OperatingSystem"), "AvailableProcessors");
			result.ProcessCpuTime = (long) c.getMBeanServerConnection()
					.getAttribute(new ObjectName("java.lang:type=OperatingSystem"), "ProcessCpuTime");
			result.ProcessCpuLoad = (double) c.getMBeanServerConnection()
					.getAttribute(new ObjectName("java.lang:type=OperatingSystem"), "ProcessCpuLoad");

			Item resultItem = new Item();
			resultItem.Data = result;
			
			collection.Items.add(resultItem);

		} catch (Exception exception) {

			CreateCollection_Error(collection, exception);

		} finally {

			this.closeConnection(c);

		}

		apiCollection.Collection = collection;

		return apiCollection;

	}

	@RequestMapping("/nodinite/api/jmx/all")
	ApiCollection GetJmxAllAttributes(final String host, final int port, final String bean)
			throws AttributeNotFoundException, InstanceNotFoundException, MalformedObjectNameException, MBeanException,
			ReflectionException, IOException, IntrospectionException {

		return getAllAttributes(host, port, bean);

	}

	// Reads every readable attribute of the given MBean into a map.
	public ApiCollection getAllAttributes(final String host, final int port, final String mbeanName)
			throws MalformedObjectNameException, IOException, InstanceNotFoundException, IntrospectionException,
			ReflectionException, AttributeNotFoundException, MBeanException {

		ApiCollection apiCollection = new ApiCollection();
		Collection collection = new Collection();
		collection.Items = new ArrayList<>();

		JMXConnector c = null;

		try {

			c = this.initConnection(c, host, port);

			if (c == null)
				throw new Exception("JMX Connection Failed, jmx Connector is null.");

			MBeanServerConnection connection = c.getMBeanServerConnection();

			ObjectName name = new ObjectName(mbeanName);

			MBeanInfo info = connection.getMBeanInfo(name);
			MBeanAttributeInfo[] attrInfo = info.getAttributes();

			Map<String, Object> map = new HashMap<String, Object>();

			for (MBeanAttributeInfo attr : attrInfo) {
				// Fetching each readable attribute separately means an attribute that fails is
				// dropped while the others are still returned.
				if (attr.isReadable()) {
					try {
						map.put(attr.getName(), connection.getAttribute(name, attr.getName()));
					} catch (Exception e) {
						// Cannot be read, skip it
					}
				}
			}

			Item resultItem = new Item();
			resultItem.Data = map;
			
			collection.Items.add(resultItem);

		} catch (Exception exception) {

			CreateCollection_Error(collection, exception);

		} finally {

			this.closeConnection(c);

		}

		apiCollection.Collection = collection;

		return apiCollection;

	}

	/**
	 * Reads one key of a CompositeData attribute as text. For example, bean java.lang:type=Memory,
	 * attribute HeapMemoryUsage and key used yield the used heap bytes as a string. An attribute
	 * that is not CompositeData, an unknown key or a null value each raise an exception that
	 * becomes the response Error.
	 */
	@RequestMapping("/nodinite/api/jmx/specific")
	ApiCollection GetJmxAttributeSpecific(final String host, final int port, final String bean,
			final String attribute, final String key) throws AttributeNotFoundException, InstanceNotFoundException,
			MalformedObjectNameException, MBeanException, ReflectionException, IOException {

		String result = "";

		ApiCollection apiCollection = new ApiCollection();
		Collection collection = new Collection();
		collection.Items = new ArrayList<>();

		JMXConnector c = null;

		try {

			c = this.initConnection(c, host, port);

			CompositeData cd = (CompositeData) c.getMBeanServerConnection().getAttribute(new ObjectName(bean),
					attribute);

			result = cd.get(key).toString();
			
			Item resultItem = new Item();
			resultItem.Data = result;
			
			collection.Items.add(resultItem);

		} catch (Exception exception) {

			CreateCollection_Error(collection, exception);
			
		} finally {

			this.closeConnection(c);

		}

		apiCollection.Collection = collection;

		return apiCollection;

	}

	// General Utils

	private JMXConnector initConnection(JMXConnector c, final String host, final int port) throws Exception {

		try {

			// Only servers listed in nodinite.jmxserver may be contacted, and the port is compared
			// as text, so a configured port of 09010 does not match a request for 9010.
			if (GetHosts().values().stream().noneMatch(s -> s.Host.equals(host) && s.Port.equals(String.valueOf(port))))
				throw new Exception("JMX server " + host + ":" + port + " is not in nodinite.jmxserver.");

			c = JMXConnectorFactory.connect(createConnectionURL(host, port));
			c.connect();

			return c;

		} catch (Exception ex) {

			throw ex;

		}

	}

	/**
	 * Swallows close failures so they cannot replace the result or Error that has already been
	 * built.
	 */
	private void closeConnection(JMXConnector c) {

		if (c != null) {

			try {

				// close the connection
				c.close();

			} catch (Exception ex) {

				c = null;

			}

		}

	}

	
	/**
	 * Records a fixed code of 500 and a fixed title, with the exception's toString as the message,
	 * which is its class name followed by any message it has.
	 */
	private static void CreateCollection_Error(Collection collection, Exception exception) {

		solvilor.ApiCollection.Error error = new solvilor.ApiCollection.Error();
		error.Code = "500";
		error.Title = "Internal Error";
		error.Message = exception.toString();
		collection.Error = error; // Return exception
		
	}

	private static JMXServiceURL createConnectionURL(final String host, final int port)
			throws MalformedURLException {

		return new JMXServiceURL("rmi", "", 0, "/jndi/rmi://" + host + ":" + port + "/jmxrmi");

	}

}

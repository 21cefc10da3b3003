/*
 * Starts the Spring Boot app on a random port alongside an in-process JMX connector server that
 * serves this JVM's platform MBean server. It then calls the app's JMX REST endpoints through
 * TestRestTemplate and checks the JSON "Collection" envelope they return. startJmx reserves two
 * ports: one carries an RMI registry and connector, and the other is left unbound. jmxServers
 * passes both to the app as comma-separated "name;host;port" entries.
 */
package solvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.List;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SolviLorControllerTest {

	static int jmxPort;
	static int deadPort;
	static JMXConnectorServer jmxServer;

	@Autowired
	TestRestTemplate rest;

	@BeforeAll
	static void startJmx() throws Exception {
		// Makes the exported RMI stubs advertise localhost, so the connector can be reached at
		// that address.
		System.setProperty("java.rmi.server.hostname", "localhost");
		jmxPort = freePort();
		// Nothing ever listens on this port, so connections to the "dead" entry fail.
		deadPort = freePort();
		// The registry must use the same port as the JNDI path in the service URL below.
		LocateRegistry.createRegistry(jmxPort);
		// The connector serves this test's own JVM, so the memory and CPU figures checked below
		// come from this process.
		jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/jmxrmi"), null,
				ManagementFactory.getPlatformMBeanServer());
		jmxServer.start();
	}

	@AfterAll
	static void stopJmx() throws Exception {
		jmxServer.stop();
	}

	@DynamicPropertySource
	static void jmxServers(DynamicPropertyRegistry registry) {
		// The supplier reads the ports when the property is resolved, after startJmx has assigned
		// them.
		registry.add("nodinite.jmxserver", () -> "test;localhost;" + jmxPort + ",dead;localhost;" + deadPort);
	}

	static int freePort() throws Exception {
		// Port 0 makes the OS choose a free port, which is released when the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> collection(String path, Object... vars) {
		Map<String, Object> body = rest.getForObject("/nodinite/api/jmx/" + path, Map.class, vars);
		// Each response wraps its payload in a top-level "Collection" map.
		return (Map<String, Object>) body.get("Collection");
	}

	@SuppressWarnings("unchecked")
	<T> T data(String path, Object... vars) {
		Map<String, Object> collection = collection(path, vars);
		assertNull(collection.get("Error"));
		// Takes the first element of Items, so an empty Items list throws here.
		return (T) ((Map<String, Object>) ((List<?>) collection.get("Items")).get(0)).get("Data");
	}

	@Test
	void isAlive() {
		assertEquals(true, data("isalive"));
	}

	@Test
	void heapSize() {
		Map<String, Number> heap = data("heapsize?host=localhost&port={port}", jmxPort);
		assertTrue(heap.get("Used").longValue() > 0);
		assertTrue(heap.get("Used").longValue() <= heap.get("Committed").longValue());
	}

	@Test
	void cpuUsage() {
		Map<String, Object> cpu = data("cpuusage?host=localhost&port={port}", jmxPort);
		assertEquals(Runtime.getRuntime().availableProcessors(), cpu.get("AvailableProcessors"));
	}

	@Test
	void allAttributes() {
		Map<String, Object> attributes = data("all?host=localhost&port={port}&bean={bean}", jmxPort,
				"java.lang:type=Memory");
		assertTrue(attributes.containsKey("Verbose"));
		assertTrue(attributes.containsKey("HeapMemoryUsage"));
	}

	@Test
	void specificKey() {
		String used = data("specific?host=localhost&port={port}&bean={bean}&attribute=HeapMemoryUsage&key=used",
				jmxPort, "java.lang:type=Memory");
		// The endpoint returns the composite value as a string, so it has to be parsed.
		assertTrue(Long.parseLong(used) > 0);
	}

	@Test
	@SuppressWarnings("unchecked")
	void failuresAnswerInternalError() {
		for (Map<String, Object> collection : List.of(
				collection("heapsize?host=localhost&port={port}", deadPort),
				collection("heapsize?host=127.0.0.1&port={port}", jmxPort),
				collection("all?host=localhost&port={port}&bean={bean}", jmxPort, "java.lang:type=NoSuchBean"),
				collection("specific?host=localhost&port={port}&bean={bean}&attribute=HeapMemoryUsage&key=nokey",
						jmxPort, "java.lang:type=Memory"))) {
			assertEquals(List.of(), collection.get("Items"));
			Map<String, Object> error = (Map<String, Object>) collection.get("Error");
			assertEquals("500", error.get("Code"));
			assertEquals("Internal Error", error.get("Title"));
		}
	}
}

/*
 * Checks that engine-published SOAP endpoints take messages for a waiting message start and
 * receive task, disappear and reappear when the engine stops and starts, outlive termination of
 * one of two instances waiting on them, and that a service task calls an outside SOAP endpoint.
 * Because endpoints change on other threads, status and await poll the address over HTTP until it
 * is or is not up. shopEndpoints must run before an instance starts, since it sets the port that
 * publishing uses. send posts a one-element SOAP body and expects the reply Success.
 */
package org.dranovex.bpmn.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.junit.Test;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;

import com.sun.net.httpserver.HttpServer;

/**
 * Messages from outside reach waiting nodes through published endpoints; a service task calls its
 * operation's endpoint.
 */
public class WebServiceTest extends EngineTestSupport {

    private static SOAPMessage message(String element, String text) throws SOAPException {
        SOAPMessage message = MessageFactory.newInstance().createMessage();
        // The body gets one child element holding only the given text.
        message.getSOAPBody().addChildElement(element).addTextNode(text);
        return message;
    }

    /** The HTTP status of a GET, or -1 when nothing listens. */
    private static int status(String address) {
        try {
            // Any status other than 200 counts as not published; connection refused and other IO
            // errors give -1.
            return ((HttpURLConnection) new URL(address).openConnection()).getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }

    /** Endpoints are published and stopped on threads of their own. */
    private static void await(String address, boolean published) throws InterruptedException {
        // Polls at most 100 times, 100 ms apart, so about ten seconds before the final check
        // fails.
        for (int i = 0; i < 100 && (status(address) == 200) != published; i++) {
            Thread.sleep(100);
        }
        assertEquals(address, published, status(address) == 200);
    }

    /** The sender gets the reply, also when its message ends the last wait on the endpoint. */
    private static void send(String address, String element, String text) throws Exception {
        // SOAPConnection.call posts the message and blocks until the reply arrives.
        SOAPMessage reply = SOAPConnectionFactory.newInstance().createConnection().call(message(element, text), new URL(address));
        assertEquals("Success", reply.getSOAPBody().getTextContent());
    }

    /** Publishes the endpoints on a free port: the address of the shop's endpoints. */
    private static String shopEndpoints() throws IOException {
        int port;
        // Port 0 makes the system choose a free port; the socket is closed right away so the
        // engine can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        engine.setWebservicePort(String.valueOf(port));
        return "http://localhost:" + port + "/shopDefs/";
    }

    @Test
    public void messageStartAndReceiveTaskWaitOnEndpointsThatGoAway() throws Exception {
        String base = shopEndpoints();
        Map<String, Object> record = repositoryRecord("shop.bpmn", "shopDefs");
        Long pid = start(record, engine.getRepositoryService().getBPMNDefinition((byte[]) record.get("def_content"))).get(0);

        // The message start endpoint must be up before the engine is stopped, or the stop check
        // would pass without testing anything.
        await(base + "orderIn", true);
        // stopping the engine takes the endpoints down; starting it publishes the stored ones again
        engine.stop();
        await(base + "orderIn", false);
        engine.start();
        await(base + "orderIn", true);
        send(base + "orderIn", "order", "42");
        assertEquals("42", text(pid, "order"));
        // Once the order is received, the instance waits at the payment receive task, so that
        // endpoint appears and the order endpoint goes away.
        await(base + "payment", true);
        await(base + "orderIn", false);

        send(base + "payment", "payment", "paid");
        assertEquals("paid", text(pid, "paid"));
        assertEquals("closed.completed", state(pid));
        await(base + "payment", false);
        // Completing the instance leaves no endpoint rows for it.
        assertEquals(0, count("SELECT COUNT(*) FROM YAO_END_POINT WHERE PROCESS_INSTANCE_ID = ?", pid));
    }

    @Test
    public void terminatingOneOfTwoWaitingInstancesKeepsTheEndpointOfTheOther() throws Exception {
        String base = shopEndpoints();
        Map<String, Object> record = repositoryRecord("shop.bpmn", "shopTwice");
        Long first = startOne(record);
        await(base + "orderIn", true);
        // Started once the first instance's endpoint is up, so both instances wait on the same
        // order address.
        Long second = startOne(record);

        engine.getProcessService().terminateProcess(first);
        // Termination removes endpoint rows asynchronously; polling up to about ten seconds for
        // the first instance's rows to go makes sure the message below can only reach the second.
        for (int i = 0; i < 100 && count("SELECT COUNT(*) FROM YAO_END_POINT WHERE PROCESS_INSTANCE_ID = ?", first) > 0; i++) {
            Thread.sleep(100);
        }
        send(base + "orderIn", "order", "7");
        assertEquals("7", text(second, "order"));

        engine.getProcessService().terminateProcess(second);
        // The second instance was waiting at payment, so terminating it must take that endpoint
        // down.
        await(base + "payment", false);
    }

    @Test
    public void serviceTaskCallsTheOperationEndpointAndStoresTheReply() throws Exception {
        // Port 0 picks a free port; backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/greet", exchange -> {
            try {
                MimeHeaders headers = new MimeHeaders();
                headers.addHeader("Content-Type", "text/xml");
                // The content type header tells the factory to parse the request stream as a SOAP
                // 1.1 message.
                SOAPMessage request = MessageFactory.newInstance().createMessage(headers, exchange.getRequestBody());
                String name = request.getSOAPBody().getElementsByTagName("name").item(0).getTextContent();
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                // Length 0 sends the body chunked, as its size is not known beforehand.
                exchange.sendResponseHeaders(200, 0);
                message("greeting", "Hello " + name).writeTo(exchange.getResponseBody());
            } catch (SOAPException e) {
                // Length -1 sends no body.
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            String wsdl;
            try (InputStream in = getClass().getResourceAsStream("/greet.wsdl")) {
                wsdl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The PORT placeholder in the resource is replaced by the server's real port, so the
            // address in the written WSDL reaches the handler above.
            Files.write(Paths.get("target/greet.wsdl"),
                    wsdl.replace("PORT", String.valueOf(server.getAddress().getPort())).getBytes(StandardCharsets.UTF_8));
            Map<String, Object> record = repositoryRecord("service.bpmn", "serviceDefs");
            Definitions defs = engine.getRepositoryService().getBPMNDefinition((byte[]) record.get("def_content"));
            initData(defs, "who", "<request><name>Ann</name></request>");
            Long pid = start(record, defs).get(0);

            String reply = text(pid, "reply");
            assertTrue(reply, reply.contains("greeting") && reply.contains("Hello Ann"));
            assertEquals("closed.completed", state(pid));
        } finally {
            // Stops without waiting for open exchanges.
            server.stop(0);
        }
    }
}

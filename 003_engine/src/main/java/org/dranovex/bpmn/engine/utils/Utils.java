/*
 * Client-side SOAP helpers. One wraps a DOM document in a SOAP message; the other sends a message
 * synchronously to a URL. Each switches the thread's context class loader to the bundle's for the
 * SAAJ calls and restores the previous one in finally. Exceptions are printed rather than thrown,
 * so callers receive null on failure.
 */
package org.dranovex.bpmn.engine.utils;

import java.net.URL;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class Utils {

    public static SOAPMessage invokeWebService(String endPointURI, SOAPMessage message) {
        SOAPMessage result = null;
        SOAPConnection connection = null;
        ClassLoader contextClassLoader = useBundleClassLoader();
        try {
            SOAPConnectionFactory connectionFactory = SOAPConnectionFactory.newInstance();
            connection = connectionFactory.createConnection();
            // The call blocks until the response arrives; result stays null if any step throws.
            result = connection.call(message, new URL(endPointURI));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The previous loader is restored even when the call fails, so the calling thread is
            // left as it was.
            Thread.currentThread().setContextClassLoader(contextClassLoader);
            try {
                if (connection != null) connection.close();
            } catch (SOAPException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static SOAPMessage createSOAPMessage(Document dom) {
        SOAPMessage message = null;
        ClassLoader contextClassLoader = useBundleClassLoader();
        try {
            MessageFactory messageFactory = MessageFactory.newInstance();
            message = messageFactory.createMessage();
            // The document's root element becomes the body's content. saveChanges applies the
            // changes before the message is sent.
            message.getSOAPBody().addDocument(dom);
            message.saveChanges();

        } catch (SOAPException e) {
            e.printStackTrace();
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
        return message;
    }

    /**
     * SAAJ, embedded in the engine's bundle, looks for its implementation through the context class
     * loader: this makes it the bundle's, and returns the one it replaces.
     */
    private static ClassLoader useBundleClassLoader() {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(Utils.class.getClassLoader());
        return contextClassLoader;
    }
}

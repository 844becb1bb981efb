/*
 * Converts SOAP message text to and from javax.xml.soap messages, creates empty DOM documents and
 * serializes a DOM document to UTF-8 XML bytes. The methods keep no shared state: each call
 * creates its own factory or stream, so they can be called in any order.
 */
package ru.vellanix.crypto.util.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Преобразования SOAP-сообщений и XML-документов.
 */
public final class SOAPUtility {

    /**
     * Private, so the class is never instantiated; every member is static.
     */
    private SOAPUtility() {
    }

    /**
     * Создаёт SOAP-сообщение из его текста.
     */
    public static SOAPMessage getSoapMessageFromString(String message) throws SOAPException {
        SOAPMessage soapMessage = MessageFactory.newInstance().createMessage();
        // The text is set as the content of the new message's SOAP part through a StringReader, so
        // no byte charset is involved on the way in.
        soapMessage.getSOAPPart().setContent(new StreamSource(new StringReader(message)));
        return soapMessage;
    }

    /**
     * Возвращает текст SOAP-сообщения.
     */
    public static String getStringFromSoapMessage(SOAPMessage message) throws SOAPException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        // The bytes written by writeTo are decoded as UTF-8, whatever encoding the message
        // declares.
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Создаёт пустой документ с поддержкой пространств имён.
     */
    public static Document newDocument() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            return factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // The checked ParserConfigurationException is wrapped in an unchecked
            // IllegalStateException, so callers declare nothing for it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Возвращает документ в виде байтов XML в кодировке UTF-8.
     */
    public static byte[] getByteValue(Document document) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Only the output encoding is set; the identity transform copies the tree as it is,
        // without indentation.
        transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }

    /**
     * Возвращает SOAP-сообщение, которое содержит расшифрованный текст.
     */
    public static SOAPMessage replaceSOAPBody(String message) throws SOAPException {
        // Only parses the given text into a new message through getSoapMessageFromString; the body
        // is whatever that text contains.
        return getSoapMessageFromString(message);
    }
}

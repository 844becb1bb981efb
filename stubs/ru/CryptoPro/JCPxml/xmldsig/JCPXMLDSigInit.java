/*
 * Стенд-ин (stand-in) для CryptoPro JCP: в промышленной среде класс поставляется с JCP,
 * установленным в JRE. Здесь он лишь отмечает, что инициализация выполнена.
 */
package ru.CryptoPro.JCPxml.xmldsig;

public final class JCPXMLDSigInit {

    private static volatile boolean initialized;

    private JCPXMLDSigInit() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static synchronized void init() {
        initialized = true;
    }
}

package ru.vellanix.cryptopro.jcp.crypt.entity;

/**
 * Класс, служащий для упрощения транспортировки зашифрованного
 * сообщения.
 */
public class EncryptedContainer {
    /**
     * <code>data</code>
     * Содержимое сообщения.
     */
    private final byte[] data;
    /**
     * <code>iv</code>
     * Массив байт, являющийся iv вектором шифрования.
     */
    private final byte[] iv;
    /**
     * <code>wrappedKey</code>
     * Шифрованный ключ, использовавшийся при шифровании.
     */
    private final byte[] wrappedKey;

    /**
     * Stored and returned as is, like the other arrays; the constructor takes sv before iv, so
     * argument order matters.
     */
    private final byte[] sv;

    /**
     * Конструктор для класса EncryptedContainer, задающий все свойства.
     */
    public EncryptedContainer(byte[] data, byte[] sv, byte[] iv, byte[] wrappedKey){
        // Arrays are kept by reference, not copied, so callers sharing them see each other's
        // changes.
        this.data = data;
        this.iv = iv;
        this.wrappedKey = wrappedKey;
        this.sv = sv;
    }

    public byte[] getData(){
        return data;
    }

    public byte[] getIV(){
        return iv;
    }

    public byte[] getWrappedKey(){
        return wrappedKey;
    }

    public byte[] getSV(){ return sv; }
}

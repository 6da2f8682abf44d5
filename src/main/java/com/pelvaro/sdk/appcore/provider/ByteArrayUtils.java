package com.pelvaro.sdk.appcore.provider;

/**
 * Byte array helpers for the dictionary encryption.
 */
public class ByteArrayUtils
{
    private ByteArrayUtils()
    {
    }

    /**
     * @return the int's four bytes, most significant first
     */
    public static byte[] fromInt(int value)
    {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * @return the arrays one after the other; a null array adds nothing
     */
    public static byte[] concat(byte[]... arrays)
    {
        int length = 0;
        for (byte[] array : arrays)
        {
            length += array == null ? 0 : array.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] array : arrays)
        {
            if (array != null)
            {
                System.arraycopy(array, 0, result, offset, array.length);
                offset += array.length;
            }
        }
        return result;
    }
}

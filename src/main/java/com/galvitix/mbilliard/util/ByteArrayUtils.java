/*
 * Joins and slices byte arrays, always into new arrays.
 */
package com.galvitix.mbilliard.util;

public class ByteArrayUtils
{
    public static byte[] concatArrays(byte[] a, byte[] b)
    {
        // a comes first, then b; [1,2] and [3] give [1,2,3].
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static byte[] arraySubset(byte[] array, int start, int length)
    {
        byte[] result = new byte[length];
        // Throws if start + length goes past the end of array.
        System.arraycopy(array, start, result, 0, length);
        return result;
    }
}

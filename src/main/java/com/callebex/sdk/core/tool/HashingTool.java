/*
 * Static helpers that hash a string and return the digest as hex text: MD5 as a 32-digit lowercase
 * string, and SHA-512 through HexUtils. Each method returns an empty string when the algorithm or
 * charset is unavailable, after printing the stack trace.
 */
package com.callebex.sdk.core.tool;

import com.callebex.sdk.core.convert.HexUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashingTool
{
    public static String toMd5(String s)
    {
        String hash = "";
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // Encodes with the platform default charset, whereas toSha512 always uses UTF-8.
            digest.update(s.getBytes());
            byte[] a = digest.digest();

            // Signum 1 keeps a digest whose first byte has its high bit set positive, so no minus
            // sign appears in the hex.
            BigInteger bigInt = new BigInteger(1,a);
            // toString(16) drops leading zeros: a digest beginning 0x0a yields 31 digits, which
            // the loop below pads back to 32.
            hash = bigInt.toString(16);
            // one of the rules of encoding is to have 32 digits
            while(hash.length() < 32)
            {
                hash = "0" + hash;
            }

        } catch (NoSuchAlgorithmException e)
        {
            //shall definitely not happen
            e.printStackTrace();
        }

        return hash;
    }

    public static String toSha512(String string)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.reset();

            byte[] bytes = string.getBytes("UTF-8");
            digest.update(bytes);

            byte[] digestBytes = digest.digest();
            String digestString = HexUtils.toHexString(digestBytes);
            return digestString;
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions.
        return "";
    }
}

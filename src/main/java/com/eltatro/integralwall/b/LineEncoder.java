/*
 * Turns bytes into text by handing them to a subclass three at a time, with a line break after
 * each block of 57 input bytes. encode wraps the array in memory streams, encodeStream reads
 * 57-byte blocks and calls encodeLine for each group, and the output bytes become the string one
 * character per byte.
 */
package com.eltatro.integralwall.b;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * 按行编码的字符编码器基类，每行57字节，每次交给子类编码3字节
 */
public abstract class LineEncoder
{
    private PrintStream printStream;
    /**
     * Returns how many bytes were read: fewer than bs.length only when the stream ended first, and
     * 0 on an empty stream.
     */
    private static int readBlock(InputStream inputStream ,byte[] bs) throws IOException{
    	int i=0;
    	for(; i < bs.length; i++)
    	{
    		int rb = inputStream.read();
    		if(rb == -1){
				break;
			}
    		bs[i] = (byte) rb;
    	}
    	return i;
    }
    protected abstract void encodeLine(OutputStream outputStream , byte[] bs, int i, int j) throws IOException;
    
    private void encodeStream(InputStream inputStream, OutputStream outputStream)
            throws IOException
    {
        int nChars = 57;

        byte[] b = new byte[nChars];
        printStream = new PrintStream(outputStream);
        for (;;)
        {
            int totalRead = readBlock(inputStream, b);
            if (totalRead == 0)
            {
                break;
            }
            // A 57-byte block gives 19 calls with length 3; a last block of 5 bytes gives a call
            // with 3 and then one with 2.
            for (int i = 0; i < totalRead; i += 3)
            {
                if ((i + 3) <= totalRead)
                {
                    encodeLine(outputStream, b, i, 3);
                }
                else
                {
                    encodeLine(outputStream, b, i, totalRead - i);
                }
            }
            // Input of exactly 57 bytes still ends with a line break, because the following read
            // returning 0 comes only after it is written.
            if (totalRead < nChars) break;

            printStream.println();
        }
    }

    public final String encode(byte[] data)
    {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ByteArrayInputStream inStream = new ByteArrayInputStream(data);
        try
        {
            encodeStream(inStream, outStream);
            return outStream.toString("8859_1");
        }
        catch (Exception e)
        {
            throw new Error("CharacterEncoder.encode internal error");
        }
    }
}

/*
 * Pairs a public byte array with a public int length.
 */
package hba.audio;

public class BufferHolder {
  public byte[] buffer;
  public int length;
}

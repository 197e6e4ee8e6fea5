/*
 * Turns one request's bytes into the reply's bytes.
 */
package cn.lanrotec.kvstore.processor;

public interface Processor {
    byte[] process(byte[] input);
}

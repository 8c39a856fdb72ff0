package com.mivenex.player.util;

/**
 * One quality-of-service sample of the player process, sent by QosThread.
 */
public class QosObject {
    public int cpuUsage;        // percent of one core since the previous sample
    public long pss;            // proportional set size, KB
}

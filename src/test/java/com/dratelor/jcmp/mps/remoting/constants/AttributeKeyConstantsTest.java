/*
 * Checks the per-channel sid counter: updateChannelSid keeps the larger of the stored and given
 * values, and getChannelSidAndAdd returns the stored value plus one and stores it. Trace: update
 * to 7, then 5 keeps 7; next gives 8, then 9; update to 20, then next gives 21.
 */
package com.dratelor.jcmp.mps.remoting.constants;

import static org.junit.Assert.assertEquals;

import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Test;

public class AttributeKeyConstantsTest {

    @Test
    public void highestSidIsKeptAndEachNextSidIsStored() {
        EmbeddedChannel channel = new EmbeddedChannel();
        AttributeKeyConstants.updateChannelSid(channel, 7);
        AttributeKeyConstants.updateChannelSid(channel, 5);

        assertEquals(Integer.valueOf(8), AttributeKeyConstants.getChannelSidAndAdd(channel));
        assertEquals(Integer.valueOf(9), AttributeKeyConstants.getChannelSidAndAdd(channel));

        AttributeKeyConstants.updateChannelSid(channel, 20);
        assertEquals(Integer.valueOf(21), AttributeKeyConstants.getChannelSidAndAdd(channel));
    }
}

/*
 * Checks that call log data files each entry into the list for its type, keeps each list newest
 * first, and merges voice and video messages into the combined list by time.
 */
package com.belrito.android.xsilibrary.core;

import static com.belrito.android.xsilibrary.core.CallLogInfoTest.entry;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallLogDataTest {

	@Test
	public void filesCallsByTypeAndMergesMessagesNewestFirst() {
		// Times of 1000 to 5000 ms interleave the types, so the combined list shows that sorting
		// is by time across all types: 5000, 4000, 2000, 1000.
		CallLogInfo placed = entry("p", 1000, CallLogInfo.PLACED);
		CallLogInfo missed1 = entry("m1", 2000, CallLogInfo.MISSED);
		CallLogInfo received = entry("r", 4000, CallLogInfo.RECEIVED);
		CallLogInfo missed2 = entry("m2", 5000, CallLogInfo.MISSED);
		CallLogData data = new CallLogData();
		data.addCallLog(placed);
		data.addCallLog(missed1);
		data.addCallLog(received);
		data.addCallLog(missed2);
		assertEquals(Arrays.asList(missed2, missed1), data.getMissedCallLogs());
		assertEquals(Arrays.asList(received), data.getReceivedCallLogs());
		assertEquals(Arrays.asList(placed), data.getPlacedCallLogs());
		assertEquals(Arrays.asList(missed2, received, missed1, placed), data.getAllCallLogs());

		CallLogInfo voice = entry("v", 3000, CallLogInfo.MESSAGE_AUDIO);
		CallLogInfo video = entry("w", 6000, CallLogInfo.MESSAGE_VIDEO);
		data.replaceMessageLog(new ArrayList<CallLogInfo>(Arrays.asList(voice, video)));
		assertEquals(Arrays.asList(video, voice), data.getMessageLogs());
		// The messages at 6000 and 3000 slot in by time: 6000 goes first, and 3000 lands between
		// the received call at 4000 and the missed call at 2000.
		assertEquals(Arrays.asList(video, missed2, received, voice, missed1, placed), data.getAllCallLogs());

		// No voice-mail request ran: the messages stay.
		data.replaceMessageLog(null);
		assertEquals(Arrays.asList(video, voice), data.getMessageLogs());
		// The two messages are still counted in the combined list after the null replace.
		assertEquals(6, data.getAllCallLogs().size());

		// A new list replaces the old messages in All as well.
		data.replaceMessageLog(new ArrayList<CallLogInfo>());
		assertEquals(Arrays.asList(missed2, received, missed1, placed), data.getAllCallLogs());
	}
}

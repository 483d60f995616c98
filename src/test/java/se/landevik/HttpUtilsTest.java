/*
 * Checks that HttpUtils.getJsonReply, reading a file URI whose whole content is two newlines,
 * gives a reply whose status is "error" rather than throwing.
 */
package se.landevik;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

import se.landevik.utils.HttpUtils;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

	@Test
	public void aReplyOfBlankLinesIsAnError() throws Exception {
		Path reply = Files.createTempFile("reply", ".json");
		Files.writeString(reply, "\n\n");
		assertEquals("error", HttpUtils.getJsonReply(reply.toUri().toString()).status);
	}
}

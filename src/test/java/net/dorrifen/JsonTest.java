/*
 * Checks the JSON mapping of the tunnel request and response. The request must serialize with
 * dashed keys, and the response must decode Latin-1 bytes into its nested fields and device array.
 */
package net.dorrifen;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The JSON that the tunnel (mvsNet) and the cloud exchange with the app. */
@RunWith(RobolectricTestRunner.class)
public class JsonTest {

	@Test
	public void tunnelRequestUsesDashedNames() {
		DorrifenRequest request = new DorrifenRequest();
		request.auth3 = new DorrifenRequest.AuthInfo();
		request.auth3.uid = "user1";
		request.auth3.hwname = "phone";
		request.dorrifenQuery = "list";
		JsonObject json = JsonParser.parseString(request.toJson()).getAsJsonObject();
		assertEquals("list", json.get("dorrifen-query").getAsString());
		assertEquals("user1", json.getAsJsonObject("auth3").get("uid").getAsString());
		// The Java field name must not leak into the JSON; only the dashed key appears.
		assertFalse(json.has("dorrifenQuery"));
	}

	@Test
	public void tunnelResponseReadsDeviceListAsLatin1() {
		// Encoded as ISO-8859-1, so é is a single byte.
		byte[] body = ("{\"result\":\"OK\",\"auth3\":{\"uid\":\"u\",\"new-sid\":\"S2\"},"
				+ "\"dorrifen-list\":[{\"id\":\"7\",\"descr\":\"Caf\u00e9\",\"codper\":\"P1\"},{\"id\":\"8\",\"descr\":\"Shop\",\"codper\":\"P2\"}]}")
				.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		// "new-sid" and "dorrifen-list" must map to newSid and dorrifenList.
		DorrifenResponse response = DorrifenResponse.fromJson(new ByteArrayInputStream(body));
		assertEquals("OK", response.result);
		assertEquals("S2", response.auth3.newSid);
		assertEquals(2, response.dorrifenList.length);
		// é survives only if fromJson decodes the stream as Latin-1.
		assertEquals("Caf\u00e9", response.dorrifenList[0].descr);
		assertEquals("P2", response.dorrifenList[1].codper);
	}
}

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
	public void cloudRequestKeepsFieldNames() {
		AuthRequest request = new AuthRequest();
		request.command = "tunnel_open";
		request.target = "SYS42";
		request.device_OS_name = "Android";
		JsonObject json = JsonParser.parseString(request.toJson()).getAsJsonObject();
		assertEquals("tunnel_open", json.get("command").getAsString());
		assertEquals("SYS42", json.get("target").getAsString());
		assertEquals("Android", json.get("device_OS_name").getAsString());
	}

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
		assertFalse(json.has("dorrifenQuery"));
	}

	@Test
	public void tunnelResponseReadsDeviceListAsLatin1() {
		byte[] body = ("{\"result\":\"OK\",\"auth3\":{\"uid\":\"u\",\"new-sid\":\"S2\"},"
				+ "\"dorrifen-list\":[{\"id\":\"7\",\"descr\":\"Caf\u00e9\",\"codper\":\"P1\"},{\"id\":\"8\",\"descr\":\"Shop\",\"codper\":\"P2\"}]}")
				.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		DorrifenResponse response = DorrifenResponse.fromJson(new ByteArrayInputStream(body));
		assertEquals("OK", response.result);
		assertEquals("S2", response.auth3.newSid);
		assertEquals(2, response.dorrifenList.length);
		assertEquals("Caf\u00e9", response.dorrifenList[0].descr);
		assertEquals("P2", response.dorrifenList[1].codper);
	}

	@Test
	public void cloudResponseKeepsSnakeCaseKeys() {
		ErrorResponse response = ErrorResponse.fromJson(
				"{\"command\":\"tunnel_params\",\"ip_address\":\"127.0.0.1\",\"port\":8443,\"error_code\":\"200\"}");
		assertEquals("tunnel_params", response.command);
		assertEquals("127.0.0.1", response.ip_address);
		assertEquals(Integer.valueOf(8443), response.port);
		assertEquals("200", response.error_code);
	}
}

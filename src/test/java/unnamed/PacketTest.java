package unnamed;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The packet layout, the text encoding of the packets and the record-store encryption.
 */
public class PacketTest {
	@Test
	void valuesAreBigEndianAtTheirOffsets() {
		Packet packet = new Packet(24);
		packet.putInt(0, 0x03001001);
		packet.put(4, (short) -2);
		packet.put(6, (byte) 0x7F);
		packet.putBytes(8, new byte[] { 'a', 'b', 0, 'c' }, 4);
		assertEquals(0x03, packet.data[0]);
		assertEquals(0x01, packet.data[3]);
		assertEquals(0x03001001, packet.getId());
		assertEquals(-2, packet.getShort(4));
		assertEquals(0x7F, packet.getByte(6));
		assertEquals("ab", packet.getString(8, 4));
		assertEquals("ab", packet.getFixedString(8));
		assertArrayEquals(new byte[] { 'b', 0 }, packet.copyBytes(9, 2));
		// a reply's id is the request's with the top bit set
		packet.put(0, 0x03001001 | 0x80000000);
		assertEquals(-2097147903, packet.getInt(0));
	}

	@Test
	void textAndNamesComeBackAsTheyWent() {
		String text = "星河 match 1";
		byte[] bytes = NetUtil.encode(text);
		assertEquals(text, NetUtil.decode(bytes, 0, bytes.length));
		byte[] padded = new byte[40];
		System.arraycopy(bytes, 0, padded, 0, bytes.length);
		assertEquals(text, NetUtil.decode(padded, 0, padded.length));
		byte[] name = NetUtil.encode("13800138000");
		NetUtil.crypt(name, 1);
		assertNotEquals("13800138000", new String(name));
		NetUtil.crypt(name, -1);
		assertEquals("13800138000", new String(name));
	}
}

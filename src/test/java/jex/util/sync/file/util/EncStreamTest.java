/*
 * Round-trips two bytes through EncOutputStream and EncInputStream with one shared key, checking
 * flush and end of stream.
 */
package jex.util.sync.file.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class EncStreamTest {

	@Test
	void roundTripFlushesAndEnds() throws Exception {
		byte[] key = {-1, 5};
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		EncOutputStream out = new EncOutputStream(new BufferedOutputStream(wire), key);
		out.write(new byte[] {(byte) 0xFF, 1});
		out.flush();
		// The flush must reach through BufferedOutputStream.
		assertEquals(2, wire.size());

		EncInputStream in = new EncInputStream(new ByteArrayInputStream(wire.toByteArray()), key);
		// A data byte 0xFF must read as 255, not as the -1 end marker.
		assertEquals(0xFF, in.read());
		assertEquals(1, in.read());
		assertEquals(-1, in.read());
	}
}

/*
 * Checks parsePorts: comma lists with or without spaces and dash ranges expand in order, while
 * non-numbers, port 0 and range ports above 65535 are dropped, so 65535-70000 keeps only 65535.
 */
package ros;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class CActiveTestIPCallableTest {

	@Test
	public void portListsAndRanges() {
		assertEquals(Arrays.asList(22, 80, 8000, 8001, 8002), CActiveTestIPCallable.parsePorts("22, 80,8000-8002"));
		assertEquals(Arrays.asList(443, 65535), CActiveTestIPCallable.parsePorts("x,443,0,65535-70000"));
	}
}

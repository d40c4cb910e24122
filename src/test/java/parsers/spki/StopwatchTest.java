/*
 * Checks that Stopwatch adds nanoseconds and formats them: 3723004000000 ns is "1h 2m 3.004s", and
 * adding one second averages to 1862.002 s.
 */
package parsers.spki;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StopwatchTest {
	@Test
	public void formatsAddedTimes() {
		Stopwatch s = new Stopwatch();
		s.add(3723004000000L);
		assertEquals("1h 2m 3.004s", s.toString());
		assertEquals("3723.004", s.inSeconds());
		s.add(1000000000L);
		assertEquals("1862.002", s.averageInSeconds());
	}
}

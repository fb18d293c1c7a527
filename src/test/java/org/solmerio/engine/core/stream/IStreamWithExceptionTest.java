package org.solmerio.engine.core.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Tests {@link IStreamWithException}. */
class IStreamWithExceptionTest {

	/** Operations run only in the terminal operation, element by element in order, and only as far as needed. */
	@Test
	void testLazinessAndOrder() throws IOException {
		List<String> calls = new ArrayList<>();
		IStreamWithException<String, IOException> stream = IStreamWithException.of(IOException.class, 1, 2, 3, 4)
				.map(number -> {
					calls.add("map " + number);
					return number * 10;
				}).filter(number -> number != 20).map(String::valueOf).limit(2);
		assertTrue(calls.isEmpty());

		assertEquals(List.of("10", "30"), stream.collect(Collectors.toList()));
		assertEquals(List.of("map 1", "map 2", "map 3"), calls);
	}

	/** An exception thrown while mapping reaches the terminal operation and closes the source. */
	@Test
	void testExceptionReachesTerminalOperation() {
		List<String> closed = new ArrayList<>();
		IStreamWithException<String, IOException> stream = IStreamWithException
				.wrap(Stream.of("a", "b", "c").onClose(() -> closed.add("closed")), IOException.class)
				.map(letter -> {
					if (letter.equals("b")) {
						throw new IOException("failed on " + letter);
					}
					return letter;
				});

		IOException exception = assertThrows(IOException.class, () -> stream.forEach(letter -> {
			// Consumes the elements
		}));
		assertEquals("failed on b", exception.getMessage());
		assertEquals(List.of("closed"), closed);
	}
}

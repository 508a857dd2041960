/*
 * Checks the reflection helpers of JavaEmfSynchronizerUtil over the sample EPackage. It covers how
 * a feature name resolves to a public field or else a getter or setter, how values are read and
 * written through that member, which values count as defaults, and how member names become feature
 * names.
 */
package cyledor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyledor.sample.Color;
import cyledor.sample.Person;
import cyledor.sample.SampleModel;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class JavaEmfSynchronizerUtilTest {
	private final JavaEmfSynchronizerUtil util = new JavaEmfSynchronizerUtil(SampleModel.create());

	@Test
	void membersArePublicFieldsElseGettersAndSettersElseNone() {
		Person ann = new Person("Ann", 40);
		// age is a public field of Person, so the accessor is the Field itself; name is private,
		// so it resolves to the getName Method.
		assertTrue(util.getAccessor(ann, "age") instanceof Field);
		assertEquals("getName", ((Method) util.getAccessor(ann, "name")).getName());
		util.applyMutatorMember(ann, util.getMutator(ann, "age"), 41);
		util.applyMutatorMember(ann, util.getMutator(ann, "name"), "Anna");
		assertEquals(41, util.applyAccessorMember(ann, util.getAccessor(ann, "age")));
		assertEquals("Anna", ann.getName());
		assertNull(util.getAccessor(ann, "nothing"));
		// kids has a getter but no setter and is not a public field, so no mutator is found and
		// the result is null.
		assertNull(util.getMutator(ann, "kids"));
	}

	@Test
	void defaultValuesAndMemberNames() {
		// Arrays.asList is used because List.of rejects null; empty list, empty string, zero of
		// each numeric type and false all count as defaults.
		for (Object value : Arrays.asList(null, List.of(), "", 0.0, 0L, 0, false)) {
			assertTrue(util.isDefaultValue(value), String.valueOf(value));
		}
		// Color.RED has ordinal 0, yet an enum constant is still expected not to count as a
		// default value.
		for (Object value : List.of(List.of(1), "x", 0.5, 1L, 1, true, Color.RED)) {
			assertFalse(util.isDefaultValue(value), String.valueOf(value));
		}
		// A getter name drops "get" and lowercases the next letter, so "getName" gives "name"; a
		// bare name such as "kids" is returned unchanged.
		assertEquals("name", util.getMemberName("getName"));
		assertEquals("kids", util.getMemberName("kids"));
	}
}

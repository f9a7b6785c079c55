/*
 * Checks BeanUtils' reflective copying and property access on two classes. Base has a private name
 * with getter and setter, a private final fixed value and a public count, and Child adds public
 * Date, Timestamp and List fields. The copy cases show which fields move: null source fields are
 * skipped, the boolean flag leaves out non-plain types such as the list, and copyKnownProperties
 * copies only fields public in the source. The second test shows field lookup through
 * superclasses, that a final field is not changed, and getter, setter and named-method calls.
 */
package components.base.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

public class BeanUtilsTest {

	public static class Base {
		private String name;
		/**
		 * Final, so the tests can check that copying and setProperty leave it at its constructor
		 * value.
		 */
		private final String fixed;
		public int count;

		public Base() {
			// The no-arg constructor sets fixed to "base", so it differs from the "source" that
			// source() uses.
			this("base");
		}

		public Base(String fixed) {
			this.fixed = fixed;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	public static class Child extends Base {
		public Date when;
		public Timestamp stamp;
		public List<String> items;

		public Child() {
		}

		public Child(String fixed) {
			super(fixed);
		}
	}

	static Child source() {
		// fixed is "source" here, so a target still holding "base" shows the final field was not
		// copied.
		Child src = new Child("source");
		src.setName("n");
		src.count = 7;
		src.when = new Date(1000);
		src.stamp = new Timestamp(2000);
		src.items = new ArrayList<>();
		return src;
	}

	@Test
	public void copyObject() throws Exception {
		Child src = source();
		Child dest = new Child();
		dest.setName("keep");
		BeanUtils.copyObject(src, dest);
		assertEquals("n", dest.getName());
		assertEquals(7, dest.count);
		// The same list object is assigned, not a copy of it.
		assertSame(src.items, dest.items);
		assertEquals(src.when, dest.when);
		// Still "base" from dest's constructor, although the source holds "source".
		assertEquals("base", BeanUtils.getProperty(dest, "fixed"));

		// null fields of the source leave the target as it is
		Child target = new Child();
		target.setName("keep");
		BeanUtils.copyObject(new Child(), target);
		assertEquals("keep", target.getName());

		Child plainOnly = new Child();
		// With the flag set, items stays null while the String, int, Date and Timestamp fields are
		// copied.
		BeanUtils.copyObject(src, plainOnly, true);
		assertEquals("n", plainOnly.getName());
		assertEquals(7, plainOnly.count);
		assertEquals(src.when, plainOnly.when);
		assertEquals(src.stamp, plainOnly.stamp);
		assertNull(plainOnly.items);

		Child known = new Child();
		// Only count and stamp arrive: count is public in Base and stamp is public in Child.
		BeanUtils.copyKnownProperties(src, known, true);
		assertEquals(7, known.count);
		assertEquals(src.stamp, known.stamp);
		// name is not public in the source, items not a plain type
		assertNull(known.getName());
		assertNull(known.items);
	}

	@Test
	public void fieldsAndMethods() throws Exception {
		Child bean = new Child();
		BeanUtils.setProperty(bean, "name", "set");
		assertEquals("set", bean.getName());
		assertEquals("set", BeanUtils.getProperty(bean, "name"));
		// Setting a final field is silently ignored: no exception is thrown and the value stays
		// "base".
		BeanUtils.setProperty(bean, "fixed", "changed");
		assertEquals("base", BeanUtils.getProperty(bean, "fixed"));

		Field name = BeanUtils.getField(bean, "name");
		// getField searches superclasses: name is declared in Base but looked up on a Child.
		assertEquals(Base.class, name.getDeclaringClass());
		assertThrows(NoSuchFieldException.class, () -> BeanUtils.getField(bean, "unknown"));

		// The accessors are found from the Field, so for name they are setName and getName.
		BeanUtils.getFieldSetter(bean, name).invoke(bean, "by setter");
		assertEquals("by setter", BeanUtils.getFieldGetter(bean, name).invoke(bean));
		assertEquals("by setter", BeanUtils.getMethodValue(bean, "getName"));
		// Given parameter types and arguments, getMethodValue invokes any named method, here a
		// setter.
		BeanUtils.getMethodValue(bean, "setName", new Class<?>[] { String.class }, new Object[] { "x" });
		assertEquals("x", bean.getName());
	}
}

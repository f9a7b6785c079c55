package components.base.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.ForkedJvm;
import components.base.utils.BeanUtils;
import components.base.xml.XMLReaderFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.stream.XMLStreamException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class XMLMapperTest {

	@XmlRootElement
	public static class Item {
		public String name;
		public int count;
		public boolean active;
		public double ratio;
		@XmlJavaTypeAdapter(DateTimeAdapter.class)
		public Date when;
		public List<String> tags = new ArrayList<>();
	}

	static Item item() {
		Item item = new Item();
		item.name = "Gr\u00fc\u00dfe";
		item.count = 5;
		item.active = true;
		item.ratio = 0.5;
		item.when = new Date(1700000000000L);
		item.tags.addAll(Arrays.asList("a", "b"));
		return item;
	}

	static void assertItem(Item expected, Item actual) {
		assertEquals(expected.name, actual.name);
		assertEquals(expected.count, actual.count);
		assertEquals(expected.active, actual.active);
		assertEquals(expected.ratio, actual.ratio);
		assertEquals(expected.when, actual.when);
		assertEquals(expected.tags, actual.tags);
	}

	@Test
	public void objectToXmlAndBack(@TempDir Path dir) throws Exception {
		Item item = item();
		String xml = XMLMapper.toXML(item);
		assertTrue(xml.contains("<count>5</count>"), xml);
		assertItem(item, XMLMapper.fromXML(xml, Item.class));
		assertItem(item, XMLMapper.fromXML(xml.getBytes(StandardCharsets.UTF_8), Item.class));
		assertItem(item, XMLMapper.fromXML(xml, Item.class, "UTF-8"));
		assertItem(item, BeanUtils.cloneObject(item));
		assertNotSame(item, BeanUtils.cloneObject(item));

		String file = dir.resolve("item.xml").toString();
		XMLMapper.toXMLFile(item, file);
		assertItem(item, XMLMapper.fromXMLFile(file, Item.class));
		XMLMapper.toXMLFileBuffered(item, file, 16);
		assertItem(item, XMLMapper.fromXMLFile(file, Item.class));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XMLMapper.toXMLStream(item, bytes);
		assertItem(item, XMLMapper.fromXMLStream(new ByteArrayInputStream(bytes.toByteArray()), Item.class));
		bytes.reset();
		XMLMapper.toXMLStreamBuffered(item, bytes, true);
		assertItem(item, XMLMapper.fromXMLStream(new ByteArrayInputStream(bytes.toByteArray()), Item.class));
		bytes.reset();
		XMLMapper.toXMLStreamBin(item, bytes);
		assertItem(item, XMLMapper.fromXMLStream(new InputStreamReader(new ByteArrayInputStream(bytes.toByteArray()), "UTF-8"), Item.class));
		bytes.reset();
		XMLMapper.toXMLStream(item, new OutputStreamWriter(bytes, "UTF-8"));
		assertItem(item, XMLMapper.fromXMLStream(new ByteArrayInputStream(bytes.toByteArray()), Item.class));
	}

	@Test
	public void updateExistingObject(@TempDir Path dir) throws Exception {
		Item item = item();
		String xml = XMLMapper.toXML(item);

		Item existing = new Item();
		assertSame(existing, XMLMapper.updateFromXML(xml, existing));
		assertItem(item, existing);

		String file = dir.resolve("item.xml").toString();
		XMLMapper.toXMLFile(item, file);
		existing = new Item();
		XMLMapper.updateFromXMLFile(file, existing);
		assertItem(item, existing);

		existing = new Item();
		XMLMapper.updateFromXMLStream(new InputStreamReader(new FileInputStream(file), "UTF-8"), existing);
		assertItem(item, existing);

		// a value missing from the XML leaves the field as it is
		existing = new Item();
		existing.name = "kept";
		XMLMapper.updateFromXMLStream(new ByteArrayInputStream("<item><count>9</count></item>".getBytes()), existing);
		assertEquals("kept", existing.name);
		assertEquals(9, existing.count);

		// element by element: only primitive fields
		existing = new Item();
		XMLMapper.updateFromXMLStream2(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), existing);
		assertEquals(5, existing.count);
		assertTrue(existing.active);
		assertEquals(0.5, existing.ratio);
		assertEquals(null, existing.name);
	}

	public static class LatinDefaultMain {
		public static void main(String[] args) throws Exception {
			System.out.println(XMLMapper.toXML(item()).contains("<name>Gr\u00fc\u00dfe</name>") + " "
					+ XMLMapper.updateFromXML("<item><name>Gr\u00fc\u00dfe</name></item>", new Item()).name.equals("Gr\u00fc\u00dfe"));
		}
	}

	@Test
	public void xmlTextDoesNotDependOnTheDefaultCharset(@TempDir Path dir) throws Exception {
		String out = ForkedJvm.run(dir, Map.of("JAVA_TOOL_OPTIONS", "-Dfile.encoding=ISO-8859-1"), LatinDefaultMain.class);
		assertTrue(out.trim().endsWith("true true"), out);
	}

	@Test
	public void controlBytesAreDropped() throws Exception {
		Item item = new Item();
		item.name = "a\u0001b\u0000c\td\u001Fe";
		String xml = XMLMapper.toXML(item);
		assertTrue(xml.contains("<name>abc\tde</name>"), xml);
		assertEquals("abc\tde", XMLMapper.fromXML(xml, Item.class).name);

		byte[] dirty = "<item><name>x\u0002y\u0010z</name><count>3</count></item>".getBytes(StandardCharsets.UTF_8);
		assertThrows(XMLStreamException.class, () -> XMLMapper.fromXML(dirty, Item.class));
		Item clean = XMLMapper.fromXMLStream(new XMLReaderFilter(new ByteArrayInputStream(dirty)), Item.class);
		assertEquals("xyz", clean.name);
		assertEquals(3, clean.count);

		assertThrows(XMLStreamException.class, () -> XMLMapper.fromXML("<item><name>open", Item.class));
		assertThrows(XMLStreamException.class, () -> XMLMapper.updateFromXML("<item>", new Item()));
		assertFalse(XMLMapper.toXML(new Item()).contains("<name>"));
	}

	@Test
	public void dateAdapters() throws Exception {
		Date d = new DateTimeAdapter().unmarshal("2024-02-29 13:45:10");
		assertEquals("2024-02-29 13:45:10", new DateTimeAdapter().marshal(d));
		assertEquals("2024-02-29", new DateAdapter().marshal(d));
		assertEquals("2024-02-29", new DateAdapter().marshal(new DateAdapter().unmarshal("2024-02-29")));
		assertEquals("", new DateAdapter().marshal(null));
		assertEquals(null, new DateTimeAdapter().unmarshal(""));
		java.sql.Timestamp ts = new java.sql.Timestamp(1700000000005L);
		assertEquals(ts, new TimestampAdapter().unmarshal(new TimestampAdapter().marshal(ts)));
	}
}

package com.melnevo.core.utils;

import com.ctc.wstx.api.InvalidCharHandler;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JavaType;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.MapperFeature;
import tools.jackson.dataformat.xml.XmlFactory;
import tools.jackson.dataformat.xml.XmlMapper;
import tools.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationModule;

/**
 * A utility class to parse XML using Jackson's XML parsing engine in a secure way
 */
public final class XmlSerializationUtils {

	private static final XmlMapper XML_MAPPER;

	static {
		XMLInputFactory inputFactory = XMLInputFactory.newFactory();
		// Disable processing of External Entities and DTDs to prevent XXE attacks
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		// Woodstox-only option, set only when the parser supports it so that other StAX
		// implementations still work.
		if (inputFactory.isPropertySupported("com.ctc.wstx.allowXml11EscapedCharsInXml10")) {
			inputFactory.setProperty("com.ctc.wstx.allowXml11EscapedCharsInXml10", true);
		}
		XMLOutputFactory outputFactory = XMLOutputFactory.newFactory();
		if (outputFactory.isPropertySupported("com.ctc.wstx.outputInvalidCharHandler")) {
			// On output, characters that XML cannot represent are written as '?' instead of
			// causing an exception.
			outputFactory.setProperty("com.ctc.wstx.outputInvalidCharHandler",
					new InvalidCharHandler.ReplacingHandler('?'));
		}

		// Unknown elements are ignored and auto-detection is turned off, so only explicitly
		// annotated members, including JAXB annotations, are bound.
		XML_MAPPER = XmlMapper
				.builder(new XmlFactory(inputFactory, outputFactory)).configureForJackson2()
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
				.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
				.changeDefaultVisibility(vc -> vc.withVisibility(PropertyAccessor.ALL,
						JsonAutoDetect.Visibility.NONE))
				.addModule(new JakartaXmlBindAnnotationModule())
				.build();
	}

	/**
	 * Just like {@link #deserializeFromXML(String, JavaType)} but does not use a JavaType for deserialization. Do not
	 * use Maps or Collections here, this will produce a Object object instead of the wanted types. Use
	 * {@link #deserializeFromXML(String, JavaType)} and provide a more detailed Java type.
	 */
	public static <T> T deserializeFromXML(String xml, Class<T> expectedClass) throws IOException {
		// Raw Map and Collection classes lose their element types, so callers must pass a JavaType
		// instead.
		if (Map.class.isAssignableFrom(expectedClass) || Collection.class.isAssignableFrom(expectedClass)) {
			CCSMAssert.fail("Tried to deserialize with a Collection/Map class. "
					+ "This will fail if the elements of the class (generic types) are any "
					+ "other than String. Construct and pass a more detailed JavaType instead.");
		}

		return deserializeFromXML(xml, XML_MAPPER.getTypeFactory().constructType(expectedClass));
	}

	/**
	 * Deserializes an XML string into a Java object of the specified type.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T deserializeFromXML(String xml, JavaType expectedType) throws IOException {
		try {
			return (T) XML_MAPPER.readValue(xml, expectedType);
		} catch (JacksonException e) {
			// Jackson's unchecked exception is wrapped so that callers only have to handle
			// IOException.
			throw new IOException(e);
		}
	}

	/**
	 * Parses an XML string into a JsonNode tree.
	 */
	public static JsonNode parseXmlToJsonNode(String xml) throws IOException {
		try {
			return XML_MAPPER.readTree(StringUtils.stringToBytes(xml));
		} catch (JacksonException e) {
			throw new IOException(e);
		}
	}

	private XmlSerializationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}

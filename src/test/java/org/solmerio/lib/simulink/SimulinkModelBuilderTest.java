/*
 * Tests reading Simulink content: the small.mdl resource, a .slx assembled in memory as a zip of a
 * block diagram part and a Stateflow part, and a .sldd data dictionary zip with a single chunk.
 * Models are read through SimulinkUtils.parseModelFromByteArray from the bytes, a path and a
 * callback that answers null for every name, while the dictionary goes through
 * SimulinkDataDictionaryParser. The assertions check the resulting blocks, parameters, lines,
 * ports, Stateflow charts and dictionary entries.
 */
package org.solmerio.lib.simulink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.solmerio.lib.simulink.builder.MatlabVariable;
import org.solmerio.lib.simulink.builder.SimulinkBus;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionaryParser;
import org.solmerio.lib.simulink.builder.SimulinkEnumeratedType;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.builder.SimulinkParameter;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Tests reading {@code .mdl} and {@code .slx} files into the model. */
class SimulinkModelBuilderTest {

	/** The block diagram part of the test {@code .slx}. */
	private static final String BLOCK_DIAGRAM = """
			<?xml version="1.0" encoding="utf-8"?>
			<ModelInformation>
			  <Model Name="tiny">
			    <System>
			      <Block BlockType="Inport" Name="In1" SID="1"><P Name="Ports">[0, 1]</P><P Name="Position">[10, 10, 30, 30]</P></Block>
			      <Block BlockType="SubSystem" Name="Chart" SID="2">
			        <P Name="Ports">[1]</P><P Name="SFBlockType">Chart</P>
			        <System/>
			      </Block>
			      <Line><P Name="Name">u</P><P Name="Src">1#out:1</P><P Name="Dst">2#in:1</P></Line>
			    </System>
			  </Model>
			</ModelInformation>
			""";

	/** The Stateflow part of the test {@code .slx}. */
	private static final String STATEFLOW = """
			<?xml version="1.0" encoding="utf-8"?>
			<Stateflow>
			  <machine id="1">
			    <P Name="name">tiny</P>
			    <Children>
			      <chart id="4">
			        <P Name="name">Chart</P>
			        <Children>
			          <state SSID="1"><P Name="labelString">On</P><P Name="position">[0 0 40 20]</P></state>
			          <state SSID="2"><P Name="labelString">Off</P></state>
			          <transition SSID="3"><P Name="labelString">[u > 0]</P>
			            <src><P Name="SSID">1</P></src><dst><P Name="SSID">2</P></dst></transition>
			          <data SSID="5" name="u"><P Name="scope">INPUT_DATA</P></data>
			        </Children>
			      </chart>
			    </Children>
			  </machine>
			</Stateflow>
			""";

	/** Reads the {@code .mdl} file: blocks, lines with branches, defaults and the Stateflow chart. */
	@Test
	void readsMdlModel() throws IOException, SimulinkModelBuildingException {
		byte[] content;
		// Loads small.mdl from the test class's package; the try block closes the stream once the
		// bytes are read.
		try (InputStream stream = getClass().getResourceAsStream("small.mdl")) {
			content = stream.readAllBytes();
		}
		SimulinkModel model = SimulinkUtils.parseModelFromByteArray(content, "models/small.mdl", name -> null);

		assertEquals("small", model.getName());
		assertEquals(5, model.getSubBlocks().size());
		SimulinkBlock gain = model.getSubBlock("Gain");
		assertEquals("2", gain.getParameter("Gain"));
		assertEquals("black", gain.getParameter("ForegroundColor"));
		// A block id is the model name and the block name joined by a slash.
		assertEquals("small/Gain", gain.getId());
		assertEquals("white", model.getSystemSectionParameter("ScreenColor"));

		// Two of the three lines leave the gain, so its out port reports two lines while the in
		// port sees a single line from the constant.
		assertEquals(3, model.getContainedLines().size());
		SimulinkLine inLine = gain.getInPort("1").getLine();
		assertSame(model.getSubBlock("Constant"), inLine.getSrcPort().getBlock());
		assertEquals("sig", inLine.getName().orElseThrow());
		assertEquals(2, gain.getOutPort("1").getLines().size());
		assertSame(gain, model.getSubBlock("Out2").getInPort("1").getLine().getSrcPort().getBlock());
		// The line into Out2 carries four layout points.
		assertEquals(4, model.getSubBlock("Out2").getInPort("1").getLine().obtainLayoutData().getPoints().size());
		assertEquals(1, model.getAnnotations().size());

		StateflowBlock chartBlock = (StateflowBlock) model.getSubBlock("Chart");
		StateflowChart chart = chartBlock.getChart();
		// The chart reached through the block is the same object as the machine's first chart.
		assertSame(chart, model.getStateflowMachine().getCharts().getFirst());
		assertEquals(2, chart.getNodes().size());
		assertEquals("x", chart.getData().iterator().next().getName());
		StateflowTransition transition = chart.getTransitions().iterator().next();
		assertEquals("[x > 0]", transition.getLabel());
		// A multi-line state label keeps its line break.
		assertEquals("A\nentry: x = 1;", ((StateflowState) transition.getSrc()).getLabel());
		assertEquals("B", ((StateflowState) transition.getDst()).getLabel());
		assertEquals(70, transition.obtainLayoutData().getSourcePoint().getX());
		assertEquals("small/Chart:5", transition.buildQualifiedName());
	}

	/** Reads a {@code .slx} file built from XML parts: lines by SID and the nested Stateflow content. */
	@Test
	void readsSlxModel() throws IOException, SimulinkModelBuildingException {
		// The zip holds the block diagram and the Stateflow XML under the entry paths shown, in
		// that order.
		SimulinkModel model = SimulinkUtils.parseModelFromByteArray(
				zip(List.of("simulink/blockdiagram.xml", "stateflow/stateflow.xml"), List.of(BLOCK_DIAGRAM, STATEFLOW)),
				"models/tiny.slx", name -> null);

		assertEquals("tiny", model.getName());
		SimulinkBlock inport = model.getSubBlock("In1");
		StateflowBlock chartBlock = (StateflowBlock) model.getSubBlock("Chart");
		// The line's Src "1#out:1" and Dst "2#in:1" name blocks by SID and then the port, so SID
		// 1's out port 1 connects to SID 2's in port 1.
		SimulinkLine line = inport.getOutPort("1").getAnyLine();
		assertSame(chartBlock.getInPort("1"), line.getDstPort());
		assertEquals("u", line.getName().orElseThrow());

		StateflowChart chart = chartBlock.getChart();
		assertNotNull(chart);
		// Only the two states count as nodes; the transition between them is held separately.
		assertEquals(2, chart.getNodes().size());
		StateflowTransition transition = chart.getTransitions().iterator().next();
		assertEquals("On", ((StateflowState) transition.getSrc()).getLabel());
		assertEquals("Off", ((StateflowState) transition.getDst()).getLabel());
		// The state's id combines the chart id 4 and the state's SSID 1.
		assertEquals("4:1", transition.getSrc().getStateflowId());
		// The data element u, declared with INPUT_DATA scope, appears among the chart's data.
		assertTrue(chart.getData().stream().anyMatch(data -> "u".equals(data.getName())));
		assertSame(model.getStateflowMachine(), chart.getMachine());
		// The only transition starts at On, so On has no incoming transitions.
		assertNull(transition.getSrc().getInTransitions().stream().findAny().orElse(null));
	}

	/** Reads a tiny {@code .sldd}: a parameter, a bus, an enumeration, a plain variable and a reference. */
	@Test
	void readsDataDictionary() throws IOException, SimulinkModelBuildingException {
		// Holds four DD.ENTRY objects, namely a Simulink.Parameter, a Simulink.Bus, an enumeration
		// definition and a plain double, plus one DD.REFERENCE.
		String chunk = """
				<DataSource>
				  <Object Class="DD.ENTRY"><P Name="Name">K</P><P Name="Value" Class="Simulink.Parameter">
				    <P Name="Value">3</P><P Name="DataType">int8</P>
				    <P Name="CoderInfo"><P Name="StorageClass">ExportedGlobal</P></P></P></Object>
				  <Object Class="DD.ENTRY"><P Name="Name">B</P><P Name="Value" Class="Simulink.Bus"><P Name="Elements">
				    <Object Class="Simulink.BusElement"><P Name="Name">x</P><P Name="DataType">double</P></Object>
				  </P></P></Object>
				  <Object Class="DD.ENTRY"><P Name="Name">Color</P>
				    <P Name="Value" Class="Simulink.data.dictionary.EnumTypeDefinition"><P Name="Enumerals">
				      <Object><P Name="Name">Red</P><P Name="Value">1</P></Object>
				      <Object><P Name="Name">Green</P><P Name="Value">2</P></Object>
				    </P></P></Object>
				  <Object Class="DD.ENTRY"><P Name="Name">v</P><P Name="Value" Class="double">2.5</P></Object>
				  <Object Class="DD.REFERENCE"><P Name="Name">other.sldd</P></Object>
				</DataSource>
				""";
		SimulinkDataDictionary dictionary;
		// The parser takes the zip stream and a path, and try-with-resources closes it after
		// parse.
		try (SimulinkDataDictionaryParser parser = new SimulinkDataDictionaryParser(
				new ByteArrayInputStream(zip(List.of("data/chunk0.xml"), List.of(chunk))), "data/d.sldd")) {
			dictionary = parser.parse();
		}

		SimulinkParameter parameter = dictionary.findParameter("K").orElseThrow();
		// The value stays the string "3" even though the data type is int8.
		assertEquals("3", parameter.value);
		assertEquals("int8", parameter.getDataType());
		// The storage class is read from the StorageClass nested inside CoderInfo.
		assertEquals("ExportedGlobal", parameter.storageClass);
		SimulinkBus bus = dictionary.getBuses().getFirst();
		assertEquals("double", bus.getBusElements().getFirst().getDataType());
		SimulinkEnumeratedType enumeration = (SimulinkEnumeratedType) dictionary.findEntry("Color").orElseThrow();
		// Only the enumeral names are listed, in document order; their values 1 and 2 are not part
		// of this list.
		assertEquals(List.of("Red", "Green"), enumeration.getEnumerationItems());
		assertEquals("2.5", ((MatlabVariable) dictionary.findEntry("v").orElseThrow()).value);
		// The name of each DD.REFERENCE entry becomes a sub-dictionary entry.
		assertEquals(List.of("other.sldd"), dictionary.getSubDataDictionaries());
	}

	/** Builds a zip from entry names and contents. */
	private static byte[] zip(List<String> names, List<String> contents) throws IOException {
		// Pairs names and contents by index and writes each content as UTF-8 bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (int i = 0; i < names.size(); i++) {
				zip.putNextEntry(new ZipEntry(names.get(i)));
				zip.write(contents.get(i).getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		// Runs after the zip stream is closed, so the bytes include the central directory that the
		// close writes.
		return out.toByteArray();
	}
}

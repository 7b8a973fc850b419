package com.ca.endevor.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.activation.DataHandler;

import org.apache.axiom.attachments.ByteArrayDataSource;
import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.junit.Test;

import com.ca.endevor.element.ActionOption;
import com.ca.endevor.element.ElementDescriptor;
import com.ca.endevor.model.Component;
import com.ca.endevor.model.scl.DeleteSCL;
import com.ca.endevor.model.scl.MoveSCL;
import com.ca.endevor.service.stub.EndevorServiceStub.Attachments;
import com.ca.endevor.service.stub.EndevorServiceStub.Result;
import com.ca.endevor.service.stub.EndevorServiceStub.SubmitSCLResponse;

/**
 * The wire rules of src/main/wsdl/wire-format.md as the client reads and writes them.
 */
public class WireRulesTest {

	@Test
	public void csvLineWithQuotedFields() {
		assertEquals(Arrays.asList("S1", "DEV", "a, \"b\"", "", "Y"),
				CSVParse.parseLine("S1,DEV,\"a, \"\"b\"\"\",,Y"));
	}

	@Test
	public void vvllOfAnAddAndFailureOfAResult() {
		assertEquals("0102", WSUtils.determineVVLL("C1G0000I  PROCESSING ADD 0001\n"
				+ "C1G0000I  ELEMENT PGM1 ADDED, VVLL 0102\nC1G0000I  HIGHEST RC 0000\n"));
		assertNull(WSUtils.determineVVLL("C1G0000I  ELEMENT PGM1 NOT ADDED\n"));

		Result result = new Result();
		result.setReturnCode("0008");
		result.setMessage("done");
		assertFalse(WSUtils.determineResult(result, "API\n", null, "MSGA\n"));
		assertEquals("done; \n\n; \n\nAPI\nMSGA\n", result.getMessage());
		result.setReturnCode("12");
		assertTrue(WSUtils.determineResult(result, null, null, null));
	}

	@Test
	public void moveAndDeleteStatements() {
		ElementDescriptor desc = new ElementDescriptor();
		desc.setEle("PGM1");
		desc.setEnv("DEV");
		desc.setSys("SYS1");
		desc.setSub("SUB1");
		desc.setTyp("COBOL");
		desc.setStg("1");
		desc.setOverride("Y");
		ActionOption options = new ActionOption();
		options.setCcid("C1");
		options.setComment("it's done");
		options.setMoveWithHistory(true);
		options.setDeleteFromElement(true);
		options.setSignoutTo("user1");
		assertEquals("MOVE ELEMENT 'PGM1' FROM ENV DEV SYS SYS1 SUB SUB1 TYP COBOL STA 1 OPT CCI 'C1'"
				+ " COM \"it's done\" WIT HIS SIGNO TO USER1 .", new MoveSCL(desc, options).generateSCLStatement());
		options.setComment("");
		assertEquals("DELETE ELEMENT 'PGM1' FROM ENV DEV SYS SYS1 SUB SUB1 TYP COBOL STA 1 OPT CCI 'C1' OVE SIGNO .",
				new DeleteSCL(desc, options).generateSCLStatement());
	}

	@Test
	public void componentListing() {
		String listing = "COMPONENT LIST OF PGM1\nINPUT COMPONENTS\nSTEP COMPILE DD SYSLIB VOL V1 DSN DEV.COPYLIB\n"
				+ "MEMBER CPY1 VVLL 0101 DATE 2024-01-31 TIME 10:15 ENV DEV SYSTEM SYS1 SUBSYSTEM SUB1 TYPE COPY"
				+ " STG A ELEMENT CPY1\nOUTPUT COMPONENTS\nSTEP LKED DD SYSLMOD VOL V2 DSN DEV.LOADLIB\nMEMBER PGM1\n";
		ReadWithScanner reader = new ReadWithScanner(new ByteArrayInputStream(listing.getBytes(StandardCharsets.UTF_8)));
		reader.processLineByLine();
		List<Component> components = reader.getComponents();
		assertEquals(2, components.size());
		Component input = components.get(0);
		assertEquals(Component.INPUT_COMPONENT, input.getComponentType());
		assertEquals("SYSLIB DEV.COPYLIB CPY1 0101 COPY A", input.getDd() + " " + input.getDsn() + " "
				+ input.getElement() + " " + input.getVvll() + " " + input.getType() + " " + input.getStg());
		Component output = components.get(1);
		assertEquals(Component.OUTPUT_COMPONENT, output.getComponentType());
		assertEquals("LKED DEV.LOADLIB PGM1", output.getStep() + " " + output.getDsn() + " " + output.getMember());
		assertNull(output.getElement());
	}

	@Test
	public void submitSCLResponseRoundTrip() throws Exception {
		Attachments attachment = new Attachments();
		attachment.setDDName("APIEXTR");
		attachment.setContentType("Text");
		attachment.setDD(new DataHandler(new ByteArrayDataSource("H\nA,B\n".getBytes(StandardCharsets.UTF_8), "text/plain")));
		Result result = new Result();
		result.setReturnCode("0000");
		result.setReasonCode("0000");
		result.setMessage("ok");
		result.addAttachments(attachment);
		SubmitSCLResponse response = new SubmitSCLResponse();
		response.set_return(result);

		String xml = response.getOMElement(SubmitSCLResponse.MY_QNAME, OMAbstractFactory.getOMFactory()).toString();
		assertTrue(xml, xml.contains("http://service.endevor.ca.com") && xml.contains("DDName>APIEXTR<"));

		OMElement body = OMXMLBuilderFactory.createOMBuilder(new StringReader(xml)).getDocumentElement();
		Result back = SubmitSCLResponse.Factory.parse(body.getXMLStreamReaderWithoutCaching()).get_return();
		assertEquals("0000", back.getReturnCode());
		assertNull(back.getReport());
		assertEquals("APIEXTR", back.getAttachments()[0].getDDName());
		assertArrayEquals("H\nA,B\n".getBytes(StandardCharsets.UTF_8),
				back.getAttachments()[0].getDD().getInputStream().readAllBytes());
	}
}

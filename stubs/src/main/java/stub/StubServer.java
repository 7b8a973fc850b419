// A plain stand-in for the real server the plug-in talks to (README, "Stand-in server").
package stub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.mime.MediaType;
import org.apache.axiom.mime.MultipartBody;
import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPModelBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A plain stand-in for the real server, written from what the client sends and reads.
 * <p>
 * Start: {@code java -jar stubs/target/stub-server.jar PORT [SEED.json]}; prints {@code listening on PORT}
 * once it serves. SOAP 1.1 (plain or MTOM) at /EndevorService/services/EndevorService, dispatched on the
 * body's first element; replies are plain SOAP 1.1 with attachments inline as base64, in the element
 * names and order of src/main/wsdl/EndevorService.wsdl (read from the jar at start).
 * REST at /EndevorService/rest (RestHandler). Both lock on the State while they read or change it.
 */
public class StubServer {
	static final String NS = "http://service.endevor.ca.com";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	static final SOAPFactory F = OMAbstractFactory.getSOAP11Factory();
	/** complex type (or top-level element) name to its child elements and their types, in order */
	static final Map<String, Map<String, String>> TYPES = new HashMap<>();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		State state = State.load(args.length > 1 ? new FileInputStream(args[1])
				: StubServer.class.getResourceAsStream("/seed.json"));
		readSchema();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/EndevorService/services/EndevorService", x -> soap(x, state));
		server.createContext("/EndevorService/rest", new RestHandler(state));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("listening on " + port);
	}

	static void readSchema() {
		OMElement wsdl = OMXMLBuilderFactory.createOMBuilder(StubServer.class.getResourceAsStream("/EndevorService.wsdl"))
				.getDocumentElement();
		for (Iterator<?> it = wsdl.getDescendants(false); it.hasNext();) {
			if (it.next() instanceof OMElement ct && ct.getLocalName().equals("complexType")) {
				String name = ct.getAttributeValue(new QName("name"));
				if (name == null) {
					name = ((OMElement) ct.getParent()).getAttributeValue(new QName("name"));
				}
				Map<String, String> seq = new LinkedHashMap<>();
				for (OMElement s : children(ct, "sequence")) {
					for (OMElement e : children(s, "element")) {
						seq.put(e.getAttributeValue(new QName("name")), e.getAttributeValue(new QName("type")));
					}
				}
				TYPES.put(name, seq);
			}
		}
	}

	static void soap(HttpExchange x, State state) throws IOException {
		int status = 200;
		SOAPEnvelope env = F.getDefaultEnvelope();
		try {
			String ct = x.getRequestHeaders().getFirst("Content-Type");
			InputStream in = x.getRequestBody();
			SOAPModelBuilder b;
			if (ct != null && ct.toLowerCase().startsWith("multipart/related")) {
				// MTOM (XOP root part) or SwA (plain SOAP root part, binary content inline)
				MultipartBody mb = MultipartBody.builder().setInputStream(in).setContentType(ct).build();
				b = mb.getRootPart().getContentType().getMediaType().equals(MediaType.APPLICATION_XOP_XML)
						? OMXMLBuilderFactory.createSOAPModelBuilder(mb)
						: OMXMLBuilderFactory.createSOAPModelBuilder(mb.getRootPart().getInputStream(false), null);
			} else {
				b = OMXMLBuilderFactory.createSOAPModelBuilder(in, null);
			}
			OMElement req = b.getSOAPEnvelope().getBody().getFirstElement();
			String op = req.getLocalName();
			Map<String, Object> ret = answer(state, op, req);
			if (ret == null) {
				throw new IllegalArgumentException("The endpoint reference (EPR) for the Operation not found is "
						+ x.getRequestURI() + " and the WSA Action = null");
			}
			OMElement resp = F.createOMElement(op + "Response", F.createOMNamespace(NS, "ns"), env.getBody());
			resp.declareNamespace(XSI, "xsi");
			fill(resp, op + "Response", ret);
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			env = F.getDefaultEnvelope();
			SOAPFault fault = F.createSOAPFault(env.getBody());
			F.createSOAPFaultCode(fault).setText(new QName(env.getNamespaceURI(), "Server", env.getPrefix()));
			F.createSOAPFaultReason(fault).setText(String.valueOf(e.getMessage()));
			OMElement detail = F.createOMElement("EndevorService", F.createOMNamespace(NS, "ns"), F.createSOAPFaultDetail(fault));
			F.createOMElement("message", detail.getNamespace(), detail).setText(String.valueOf(e.getMessage()));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			env.serialize(out);
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
		x.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		x.sendResponseHeaders(status, out.size());
		try (OutputStream os = x.getResponseBody()) {
			out.writeTo(os);
		}
	}

	/** The children of the response element, or null for an operation the service does not have. */
	static Map<String, Object> answer(State state, String op, OMElement req) throws IOException {
		if (op.equals("getVersion")) {
			return Map.of("return", state.version);
		}
		if (op.equals("getConfigurations")) {
			List<Object> list = new ArrayList<>();
			synchronized (state) {
				for (State.Config c : state.configurations) {
					list.add(Map.of("name", c.name, "description", c.description, "status", c.status, "message", c.message));
				}
			}
			return Map.of("return", list);
		}
		String what = Map.of("submitSCL", "", "getElementDetail", "elementDetail", "getElementSummary", "elementSummary",
				"getType", "type", "getProcessorGroup", "processorGroup").get(op);
		if (what == null) {
			return null;
		}
		OMElement login = child(req, "loginProperties");
		String ds = text(login, "dataSource"), user = text(login, "userId"), pwd = text(login, "password");
		OMElement scl = child(req, "scl");
		Map<String, byte[]> in = new HashMap<>();
		for (OMElement a : children(scl, "attachments")) {
			OMElement dd = child(a, "DD");
			if (dd != null) {
				in.put(text(a, "DDName"), bytes(dd));
			}
		}
		Scl.Reply r;
		synchronized (state) {
			State.Config conf = state.config(ds);
			if (conf == null || "unavailable".equals(conf.status)) {
				r = new Scl.Reply(12, 0, conf == null ? "Data source " + ds + " is not defined" : conf.message);
			} else if (!state.passwordOk(user, pwd)) {
				r = new Scl.Reply(20, 34, "User " + user + " not authorized: invalid user id or password");
			} else {
				r = new Scl(state, user.toUpperCase(), in).run(text(scl, "statement"), op);
			}
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("returnCode", String.format("%04d", r.rc));
		result.put("reasonCode", String.format("%04d", r.reason));
		result.put("message", r.message);
		List<Object> atts = new ArrayList<>();
		for (Map.Entry<String, String> dd : r.dds.entrySet()) {
			atts.add(Map.of("DDName", dd.getKey(), "contentType", "Text",
					"DD", Base64.getEncoder().encodeToString(dd.getValue().getBytes(StandardCharsets.UTF_8))));
		}
		result.put("attachments", atts);
		if (what.isEmpty()) {
			return Map.of("return", result);
		}
		// an empty summary is one nil entry: the client needs the array present
		List<Object> records = r.records.isEmpty() && what.equals("elementSummary") ? Collections.singletonList(null)
				: new ArrayList<>(r.records);
		return Map.of("return", Map.of("result", result, what, records));
	}

	/** Writes values (String, Map or List of them, null in a list = nil) as the children of parent, in schema order. */
	@SuppressWarnings("unchecked")
	static void fill(OMElement parent, String type, Map<String, Object> values) {
		OMNamespace ns = F.createOMNamespace(NS, "ns");
		for (Map.Entry<String, String> c : TYPES.get(type).entrySet()) {
			Object v = values.get(c.getKey());
			if (v == null) {
				continue;
			}
			for (Object item : v instanceof List ? (List<Object>) v : List.of(v)) {
				OMElement e = F.createOMElement(c.getKey(), ns, parent);
				if (item == null) {
					e.addAttribute("nil", "true", F.createOMNamespace(XSI, "xsi"));
				} else if (item instanceof Map) {
					fill(e, c.getValue().substring(c.getValue().indexOf(':') + 1), (Map<String, Object>) item);
				} else {
					e.setText(item.toString());
				}
			}
		}
	}

	static List<OMElement> children(OMElement parent, String localName) {
		List<OMElement> l = new ArrayList<>();
		if (parent != null) {
			for (Iterator<OMElement> it = parent.getChildElements(); it.hasNext();) {
				OMElement e = it.next();
				if (e.getLocalName().equals(localName)) {
					l.add(e);
				}
			}
		}
		return l;
	}

	static OMElement child(OMElement parent, String localName) {
		List<OMElement> l = children(parent, localName);
		return l.isEmpty() ? null : l.get(0);
	}

	static String text(OMElement parent, String localName) {
		OMElement e = child(parent, localName);
		return e == null ? null : e.getText();
	}

	/** The content of a base64Binary element, inline or an XOP include of an MTOM part. */
	static byte[] bytes(OMElement dd) throws IOException {
		for (Iterator<OMNode> it = dd.getChildren(); it.hasNext();) {
			if (it.next() instanceof OMText t && t.isBinary()) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				t.getDataHandler().writeTo(b);
				return b.toByteArray();
			}
		}
		return Base64.getMimeDecoder().decode(dd.getText());
	}
}
